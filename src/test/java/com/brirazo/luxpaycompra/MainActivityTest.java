/*
 * Robolectric tests for MainActivity, which turns a partner sale link into a POST to a local
 * MockWebServer. Each test starts the activity with the link as its "url" extra, enters a
 * transaction ID and clicks one of six buttons. awaitCall then drains the main looper, collecting
 * the toasts shown, until the buttons are enabled again. Tests also check the request path and
 * query, the partner-app relaunch and the guard and error toasts.
 */
package com.brirazo.luxpaycompra;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Its query parameters must reappear, in the same order, ahead of idTransacao, status and
     * opcao in the posted path.
     */
    static final String SALE = "https://partner.example/pagar?produto=Camisa&idProduto=7&voucher=V1&valor=10.50&cliente=joao";

    final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException
    {
        server.start();
        // The requests asserted below arrive at this server, so the activity is expected to read
        // its base URL from this property at launch.
        System.setProperty("api.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException
    {
        server.shutdown();
        // Cleared so a later test never sees the port of a server that is already shut down.
        System.clearProperty("api.url");
    }

    /**
     * A null url leaves the extra out, which guardsAndFailures uses to trigger the guard for a
     * missing sale.
     */
    MainActivity launch(String url)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null)
        {
            intent.putExtra("url", url);
        }
        // setup() takes the activity through creation up to resumed and visible before the test
        // uses its views.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static List<Button> buttons(MainActivity activity)
    {
        // The order here is the order of the expected status and option pairs in
        // eachButtonSendsItsStatusAndOption.
        return Arrays.asList(activity.buttonCredito, activity.buttonDebito, activity.buttonDinheiro,
                activity.buttonNCredito, activity.buttonNDebito, activity.buttonNDinheiro);
    }

    static int enabled(MainActivity activity)
    {
        int count = 0;
        for (Button button : buttons(activity))
        {
            if (button.isEnabled()) count++;
        }
        return count;
    }

    /** Runs the main looper's tasks until the call has enabled the buttons again; returns the toasts shown. */
    static List<String> awaitCall(MainActivity activity) throws InterruptedException
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> toasts = new ArrayList<>();
        Toast last = ShadowToast.getLatestToast();
        long end = System.currentTimeMillis() + 10000;
        // buttonNDinheiro is only the polling signal; the assertion after the loop requires all
        // six buttons to be enabled.
        while (!activity.buttonNDinheiro.isEnabled() && System.currentTimeMillis() < end)
        {
            // With nothing queued, the loop sleeps briefly and polls again instead of spinning.
            if (looper.isIdle())
            {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            // The check compares toast objects, not text, so two toasts with the same text are
            // both recorded.
            if (ShadowToast.getLatestToast() != last)
            {
                last = ShadowToast.getLatestToast();
                toasts.add(ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(6, enabled(activity));
        return toasts;
    }

    @Test
    public void saleIsPostedAndPartnerAppReopened() throws Exception
    {
        ComponentName partner = new ComponentName("com.brirazo.testewebview", "com.brirazo.testewebview.MainActivity");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registering a launcher activity for the partner package makes the relaunch resolve;
        // guardsAndFailures omits this to get the not-installed toast.
        packageManager.addActivityIfNotPresent(partner);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(partner, filter);
        // The toast text is built from this status line: code 202 and message Recebido.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 202 Recebido"));
        MainActivity activity = launch(SALE);

        activity.editText.setText("TX-99");
        activity.buttonCredito.performClick();
        // All buttons are disabled at once on click, before any response arrives.
        assertEquals(0, enabled(activity));

        RecordedRequest request = server.takeRequest(10, SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/pos_android/finalizar?produto=Camisa&idProduto=7&voucher=V1&valor=10.50&cliente=joao"
                + "&idTransacao=TX-99&status=Aceita&opcao=Credito", request.getPath());
        assertEquals("*/*", request.getHeader("accept"));
        assertEquals(Arrays.asList("Server code Result: 202\nMessage: Recebido"), awaitCall(activity));

        assertEquals(partner, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachButtonSendsItsStatusAndOption() throws Exception
    {
        String[][] sent = {{"Aceita", "Credito"}, {"Aceita", "Debito"}, {"Aceita", "Dinheiro"},
                {"Negada", "Credito"}, {"Negada", "Debito"}, {"Negada", "Dinheiro"}};
        MainActivity activity = launch(SALE);
        activity.editText.setText("TX-7");
        for (int i = 0; i < sent.length; i++)
        {
            // Each click consumes one queued response.
            server.enqueue(new MockResponse());
            buttons(activity).get(i).performClick();
            RecordedRequest request = server.takeRequest(10, SECONDS);
            assertEquals(sent[i][0], request.getRequestUrl().queryParameter("status"));
            assertEquals(sent[i][1], request.getRequestUrl().queryParameter("opcao"));
            // Waits for the buttons to be enabled again so each iteration starts from the same
            // state.
            awaitCall(activity);
        }
    }

    @Test
    public void guardsAndFailures() throws Exception
    {
        MainActivity outside = launch(null);
        outside.editText.setText("TX-1");
        outside.buttonDebito.performClick();
        assertEquals("Entre no aplicativo da Compralia primeiro!", ShadowToast.getTextOfLatestToast());

        MainActivity activity = launch(SALE);
        // With an empty transaction ID, no request is sent and the buttons stay enabled.
        activity.buttonDebito.performClick();
        assertEquals("Digite o ID de transação primeiro!", ShadowToast.getTextOfLatestToast());
        assertEquals(6, enabled(activity));
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse());
        activity.editText.setText("TX-2");
        activity.buttonDebito.performClick();
        // Index 1 because the first toast reports the server result of the default 200 response.
        assertEquals("Aplicativo Compralia não instalado!", awaitCall(activity).get(1));

        // With the server down, the POST fails, so exactly one "Error: " toast appears and the
        // activity stays open.
        server.shutdown();
        activity.buttonDebito.performClick();
        List<String> toasts = awaitCall(activity);
        assertEquals(1, toasts.size());
        assertTrue(toasts.get(0).startsWith("Error: "));
        assertFalse(activity.isFinishing());
    }
}
