package com.elravex.bet.appbetx.HttpRequest;

import android.os.AsyncTask;
import android.util.Log;

import com.elravex.bet.appbetx.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Classe que permite realizar uma chamada POST para um endereço utilizando Multipart
 * Ela é herdada por uma classe de evento e quando terminada o envio é lançado o resultado do envio no onRequestOutput
 */
public abstract class HttpPost {

    //constantes
    private static final int FORM = 1;
    private static final int FILE = 2;


    /**
     * Parts are written in the order they were added, with text fields and files mixed as added.
     */
    private final ArrayList<FormField> fields = new ArrayList<>();
    private HttpURLConnection httpConn;
    /**
     * Set only inside the background task, just before the parts are written, so addFormField,
     * addFilePart and sendData need that step to have run first.
     */
    DataOutputStream request;
    private String response = "";
    private int response_code;

    /**
     * Construtor
     *
     * @param requestURL endereço que será realizado o POST
     */
    public HttpPost(String requestURL) {
        // If opening fails, httpConn stays null, and the task then returns null without sending
        // anything.
        try {
            URL url = new URL(requestURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            // The boundary "*****" is repeated as a literal in every part and in the closing line,
            // so all of them must change together.
            httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * COnstrutor com senha.
     *
     * @param requestURL        endereço que será realizado o POST
     * @param X_API_KEY         Chave da senha
     * @param X_API_KEY_VALUE   Conteudo da senha
     */
    public HttpPost(String requestURL, String X_API_KEY, String X_API_KEY_VALUE) {
        try {
            URL url = new URL(requestURL);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty(X_API_KEY, X_API_KEY_VALUE);
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Metodo que adiciona um campo
     *
     * @param name  Nome do campo. Exemplo "nome"
     * @param value Valor do campo. Exemplo "teste"
     */
    public void addField(final String name, String value) {
        fields.add(new FormField(FORM, name, value));

    }

    /**
     * Metodo que adiciona um arquivo
     *
     * @param name       Nome do campo. Exemplo "imagem"
     * @param uploadFile Arquivo a ser enviado. Exeplo File pasta="pasta/imagem.png"
     */
    public void addFile(final String name, final File uploadFile) {
        fields.add(new FormField(FILE, name, uploadFile));

    }

    /**
     * Responovel por escrever o campo no buffer
     *
     * @param ff Classe de um campo
     */
    private void addFormField(FormField ff) {


        String name = ff.key;
        // A FORM field always holds a String. A null name or value skips the part without writing
        // anything.
        String value = (String) ff.value;
        if (name == null || value == null)
            return;

        try {
            request.writeBytes("--" + "*****" + "\r\n");
            request.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + "\r\n");
            request.writeBytes("Content-Type:text/plain; charset=utf-8" + "\r\n");
            request.writeBytes("\r\n");
            // The value is encoded explicitly as UTF-8, but writeBytes keeps only the low byte of
            // each char, so names and header text must be ASCII.
            request.write(value.getBytes(Charset.forName("UTF-8")));
            request.write("\r\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Responável por escrever o campo do tipo arquivo no buffer
     *
     * @param ff Classe de um campo
     */
    private void addFilePart(FormField ff) {
        String fieldName = ff.key;
        File uploadFile = (File) ff.value;
        String fileName = uploadFile.getName();
        try {

            request.writeBytes("--" + "*****" + "\r\n");

            request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + ";filename=\"" + fileName + "\"" + "\r\n");

            request.writeBytes("\r\n");


            // The stream is closed even when a write fails partway.
            try (FileInputStream fileInputStream = new FileInputStream(uploadFile)) {
                // The chunk size follows available(), capped at 1 MiB (1024 * 1024 = 1,048,576 bytes).
                // The buffer is allocated once, and the loop stops when read returns 0 or -1.
                int bufferSize = Math.min(fileInputStream.available(), 1024 * 1024);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);


                while (bytesRead > 0) {

                    request.write(buffer, 0, bytesRead);

                    bufferSize = Math.min(fileInputStream.available(), 1024 * 1024);

                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                }
            }

            // This CRLF ends the file bytes before the next boundary line.
            request.writeBytes("\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metodo que realiza o lançamento do envio dos campos no servidor
     */
    public void send() {
        // The upload runs off the UI thread, and onRequestOutput is called from onPostExecute on
        // the UI thread.
        new EnviaRequest(this).execute();

    }

    /**
     * Classe que realiza o envio da solicitação
     */
    static class EnviaRequest extends AsyncTask<String, Integer, String> {
        private final HttpPost httpPost;

        EnviaRequest(HttpPost httpPost) {
            this.httpPost = httpPost;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Waits config.delay milliseconds before opening the output stream.
                // MainActivity.config must already be set.
                Thread.sleep(MainActivity.config.delay);

                if (httpPost == null) {
                    Log.w("httpPost", "foi coletado pelo lixeiro no do.");
                    return null;
                }

                if (httpPost.httpConn == null) {
                    Log.w("httpPost", "foi coletado pelo lixeiro no do.");
                    return null;
                }

                httpPost.request = new DataOutputStream(httpPost.httpConn.getOutputStream());

                // Parts are dispatched by tipo, and any other tipo value is skipped.
                for (int i = 0; i < httpPost.fields.size(); i++)
                    if (httpPost.fields.get(i).tipo == FORM)
                        httpPost.addFormField(httpPost.fields.get(i));
                    else if (httpPost.fields.get(i).tipo == FILE)
                        httpPost.addFilePart(httpPost.fields.get(i));

                httpPost.sendData();

            } catch (IOException e) {
                // This catches failures before sendData, such as getOutputStream. sendData handles
                // its own errors.
                httpPost.response = "Falha na conexão";
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // After an InterruptedException, response keeps its previous value, which starts as
            // "".
            return httpPost.response;
        }

        @Override
        protected void onPostExecute(String result) {
            // response_code stays 0 when no status was read.
            httpPost.onRequestOutput(result, httpPost.response_code);

            super.onPostExecute(result);
        }
    }

    /**
     * Metodo que realiza o envio dos dados
     */
    private void sendData() {
        try {
            // Each part already ends with CRLF, so this adds a blank line before the closing
            // delimiter "--*****--".
            request.writeBytes("\r\n");
            request.writeBytes("--" + "*****" + "--" + "\r\n");

            request.flush();
            request.close();

            // getResponseCode is what actually sends the request and waits for the status.
            response_code = httpConn.getResponseCode();

            // Only 200 and 201 read the body. For any other status the thrown IOException is
            // caught below, so response ends as "Erro request" while response_code keeps the
            // status.
            if (response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_CREATED) {
                BufferedReader in = new BufferedReader(new InputStreamReader(new BufferedInputStream(httpConn.getInputStream())));
                String inputLine;
                StringBuilder s = new StringBuilder();
                // Lines are joined with '\n', so the result always ends with a newline when the
                // body is not empty.
                while ((inputLine = in.readLine()) != null)
                    s.append(inputLine).append('\n');

                in.close();

                // retorna
                response = s.toString();
                httpConn.disconnect();
            } else {
                response = "Erro " + response_code;
                throw new IOException("Server returned non-OK status: " + response_code);
            }


        } catch (IOException e) {
            response = "Erro request";
            e.printStackTrace();
        }


    }

    /**
     * Metodo que deve ser sobrescrevido, para coletar o resultado do POST requisitado
     *
     * @param response      conteudo resultante do envio
     * @param response_code codigo resultante do POST
     */
    public abstract void onRequestOutput(String response, int response_code);

    /**
     * Classe de um campo
     */
    private static class FormField {
        final String key;
        /**
         * value holds a String for FORM and a File for FILE.
         */
        final Object value;
        final int tipo;

        public FormField(int tipo, String key, Object value) {
            this.tipo = tipo;
            this.key = key;
            this.value = value;
        }
    }
}
