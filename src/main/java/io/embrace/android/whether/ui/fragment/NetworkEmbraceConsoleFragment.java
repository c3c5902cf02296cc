/*
 * Fetches the URL typed into one field with one of two HTTP clients and shows the response body in
 * a second field. Each client runs on an AsyncTask, so reading happens off the main thread and the
 * result is posted back on it. Any failure leaves the response field empty. The OkHttp client
 * comes from the application object and must be fetched in onCreate before any click.
 */
package io.embrace.android.whether.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import io.embrace.android.whether.Constants;
import io.embrace.android.whether.R;
import io.embrace.android.whether.WhetherApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class NetworkEmbraceConsoleFragment extends Fragment implements View.OnClickListener {

    OkHttpClient okHttpClient;

    EditText urlEditText;

    Button httpUrlConnectionButton;
    Button okHttpButton;
    EditText responseEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting the application context assumes the app runs as WhetherApplication; this
        // fragment reuses the one client for every request.
        okHttpClient = ((WhetherApplication) getActivity().getApplicationContext()).getOkHttpClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_network_embrace_console, container, false);

        urlEditText = (EditText) rootView.findViewById(R.id.url_edit);
        responseEditText = (EditText) rootView.findViewById(R.id.response_edit);

        httpUrlConnectionButton = (Button) rootView.findViewById(R.id.http_url_connection_button);
        okHttpButton = (Button) rootView.findViewById(R.id.ok_http_button);

        httpUrlConnectionButton.setOnClickListener(this);
        okHttpButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        String url = urlEditText.getText().toString();

        switch (view.getId()) {
            case R.id.http_url_connection_button:
                try {
                    // new URL only checks syntax and a known protocol; connecting happens later in
                    // the background task.
                    makeNetworkCall(new URL(url));
                } catch (MalformedURLException ignored) {
                    // No request: the field is emptied as for any failed fetch.
                    responseEditText.setText("");
                }
                break;
            case R.id.ok_http_button:
                makeNetworkCall(okHttpClient, url);
                break;
        }
    }

    void makeNetworkCall(final URL url) {
        // The type parameters go no further than the return value: execute gets no arguments and
        // no progress is published.
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Just read the entire stream and convert to a String.
                    final byte[] buffer = new byte[1024];
                    final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int length = 0;
                    // Reads in 1024-byte chunks until end of stream; a 2500-byte body takes three
                    // reads of 1024, 1024 and 452 bytes.
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }

                    // The body is decoded as UTF-8 whatever charset the server declares.
                    return out.toString(Constants.CHARSET_UTF_8.name());
                } catch (IOException e) {
                } finally {
                    // Runs on both success and failure so the connection is released either way;
                    // if the connection never opened, it is still null.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // Reached only after an IOException, so onPostExecute gets null and clears the
                // field.
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) { }

            @Override
            protected void onPostExecute(String body) {
                // Runs on the main thread, the only thread allowed to touch the view.
                responseEditText.setText(TextUtils.isEmpty(body) ? "" : body);
            }
        }.execute();
    }

    void makeNetworkCall(final OkHttpClient okHttpClient, final String url) {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String result = null;
                try {
                    // The call blocks inside the background thread and the whole body is read into
                    // a String; OkHttp returns a response for any status code, so error pages show
                    // their body too.
                    result = okHttpClient.newCall(new Request.Builder().url(url).build()).execute().body().string();
                } catch (IOException | IllegalArgumentException e) {
                    // Request.Builder.url throws IllegalArgumentException for text it cannot parse
                    // as an http or https URL.
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) { }

            @Override
            protected void onPostExecute(String body) {
                responseEditText.setText(TextUtils.isEmpty(body) ? "" : body);
            }
        }.execute();
    }
}
