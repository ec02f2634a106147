/*
 * Declares the single POST endpoint, relative to the Retrofit base URL, that records a transaction
 * outcome. Every field travels as a query parameter beside an accept header, and the response body
 * is returned raw.
 */
package com.brirazo.luxpaycompra;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PosApi
{
    /**
     * Each argument becomes a query parameter of the same name, and null arguments are omitted.
     */
    @POST("pos_android/finalizar")
    Call<ResponseBody> finalizar
            (
                    @Header("accept") String header,
                    @Query("produto") String produto,
                    @Query("idProduto") String idProduto,
                    @Query("voucher") String voucher,
                    @Query("valor") String valor,
                    @Query("cliente") String cliente,
                    @Query("idTransacao") String idTransacao,
                    @Query("status") String status,
                    @Query("opcao") String opcao
            );
}
