/*
 * Lets the user type a transaction ID and, with one of six buttons, post an accepted ("Aceita") or
 * refused ("Negada") outcome and a payment method to a server endpoint. The other request fields
 * come from the query string of a URL passed in the launching intent's extras. onCreate builds the
 * Retrofit client and wires the buttons to post. post checks its inputs, disables the buttons and
 * runs the blocking call on a worker thread. It then re-enables the buttons on the UI thread and,
 * only if no exception occurred, opens another installed app and closes this one.
 */
package com.brirazo.luxpaycompra;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {

    Button buttonCredito;
    Button buttonDebito;
    Button buttonDinheiro;
    Button buttonNCredito;
    Button buttonNDebito;
    Button buttonNDinheiro;
    String editString;
    String urlString;
    String produto;
    String voucher;
    String valor;
    Call<ResponseBody> call;
    EditText editText;
    PosApi posApi;
    /**
     * Set by the worker thread and read by the final UI runnable to decide whether to leave this
     * screen.
     */
    boolean enviado;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Null when the activity starts without extras; urlString then stays null and post refuses
        // to send.
        Bundle bundle = getIntent().getExtras();

        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE
        };
        requestPermissions(permissions,1);
        //REST
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs the headers and bodies of both requests and responses.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);
        OkHttpClient client = httpClient.build();
        // The base URL comes from the "api.url" system property, with the built-in default as
        // fallback. Retrofit requires it to end in "/" so that relative paths such as
        // pos_android/finalizar resolve under it.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(System.getProperty("api.url", "https://api.compralia.example/")).addConverterFactory(GsonConverterFactory.create()).client(client).build();
        posApi = retrofit.create(PosApi.class);

        if(bundle != null)
        {
            produto = bundle.getString("produto");
            voucher = bundle.getString("voucher");
            valor = bundle.getString("valor");
            // This is the value post parses; produto, voucher and valor are read again from its
            // query string rather than from the fields set above.
            urlString = bundle.getString("url");
        }

        editText = findViewById(R.id.editText);

        // Every button calls post with a status and a method: buttons without N send "Aceita" and
        // those with N send "Negada", each paired with Credito, Debito or Dinheiro.
        buttonCredito = findViewById(R.id.buttonCredito);
        buttonCredito.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                post("Aceita","Credito");
            }
        });

        buttonDebito = findViewById(R.id.buttonDebito);
        buttonDebito.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                post("Aceita","Debito");
            }
        });

        buttonDinheiro = findViewById(R.id.buttonDinheiro);
        buttonDinheiro.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                post("Aceita","Dinheiro");
            }
        });
        buttonNCredito = findViewById(R.id.buttonNCredito);
        buttonNCredito.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                post("Negada","Credito");
            }
        });

        buttonNDebito = findViewById(R.id.buttonNDebito);
        buttonNDebito.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                post("Negada","Debito");
            }
        });

        buttonNDinheiro = findViewById(R.id.buttonNDinheiro);
        buttonNDinheiro.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                post("Negada","Dinheiro");
            }
        });
    }

    /**
     * Sends one outcome for the typed transaction ID, or shows a toast and returns if no URL was
     * received or the ID field is empty.
     */
    void post(String status, String opcao)
    {
        if(urlString == null)
        {
            Toast.makeText(getApplicationContext(),"Entre no aplicativo da Compralia primeiro!",Toast.LENGTH_SHORT).show();
            return;
        }
        // Read on the UI thread before the worker starts; the worker then uses this field as
        // idTransacao.
        editString = editText.getText().toString();
        if(editString.equals(""))
        {
            Toast.makeText(getApplicationContext(),"Digite o ID de transação primeiro!",Toast.LENGTH_SHORT).show();
        }
        else
        {
            // All six buttons stay disabled while the call is in flight, so a second press cannot
            // send a duplicate.
            buttonCredito.setEnabled(false);
            buttonDebito.setEnabled(false);
            buttonDinheiro.setEnabled(false);
            buttonNCredito.setEnabled(false);
            buttonNDebito.setEnabled(false);
            buttonNDinheiro.setEnabled(false);

            new Thread(new Runnable()
            {
               @Override
                public void run()
                {
                    try
                    {
                        Uri uri = Uri.parse(urlString);
                        // Query keys missing from the URL give null, and Retrofit leaves null
                        // query values out of the request. For example, "...?produto=A&valor=10"
                        // sends produto A and valor 10 but no voucher.
                        call = posApi.finalizar("*/*",uri.getQueryParameter("produto"),uri.getQueryParameter("idProduto"),uri.getQueryParameter("voucher"),uri.getQueryParameter("valor"),uri.getQueryParameter("cliente"),editString,status,opcao);
                        // execute blocks, which is why it runs off the UI thread. It also returns
                        // normally for any HTTP status, so a 404 or 500 response still counts as
                        // sent.
                        final Response response = call.execute();
                        enviado = true;

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getBaseContext(), "Server code Result: " + response.code() + "\nMessage: " + response.message(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    catch (final Exception e)
                    {
                        // Network failures and any other exception from building or running the
                        // call end up here.
                        enviado = false;
                        e.printStackTrace();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(getApplicationContext(),"Error: " + e.getMessage(),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Runs after either branch, so the buttons are re-enabled whether the call
                    // succeeded or threw.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            buttonCredito.setEnabled(true);
                            buttonDebito.setEnabled(true);
                            buttonDinheiro.setEnabled(true);
                            buttonNCredito.setEnabled(true);
                            buttonNDebito.setEnabled(true);
                            buttonNDinheiro.setEnabled(true);
                            // After a failure the user stays on this screen and can retry.
                            if (!enviado)
                            {
                                return;
                            }

                            // Returns null when no app with that package name is installed or it
                            // has no launcher activity.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.brirazo.testewebview");
                            if (launchIntent != null)
                            {
                                startActivity(launchIntent);
                                // finish removes this activity so that going back does not return
                                // to the submitted form.
                                finish();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "Aplicativo Compralia não instalado!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
    }).start();}
    }
}
