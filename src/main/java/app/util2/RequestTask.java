/*
 * Runs a TaskCallback request off the main thread with a progress indicator and limited retries.
 * onPreExecute shows either a modal ProgressDialog, when a message was given, or a ProgressBar
 * found by id in the fragment's view; doInBackground calls request.execute up to maxRetries times,
 * turning some server errors into readable exceptions; its finally block hides the indicator;
 * onPostExecute hands the resulting exception, or null after a success, to request.onError.
 */
package app.util2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.net.ConnectException;

import org.apache.http.conn.HttpHostConnectException;

import app.callbacks.Payload;
import app.callbacks.TaskCallback;
import app.rpc.JsonParseException;

@SuppressWarnings("unused")
public class RequestTask extends AsyncTask<Void, String, Exception> implements Payload {

    private Context context;
    private Fragment fragment;
    private ProgressDialog progressDialog;
    private String message, title;
    private TaskCallback request;
    /**
     * maxRetries counts total attempts, not extra ones: execute is called three times at most.
     */
    private int progressBarId, maxRetries = 3;
    private RetryListener retryListener;

    public RequestTask(Context context, TaskCallback request, String message, String title) {
        this.context = context;
        this.message = message;
        this.request = request;
        this.title = title;
    }

    /**
     * Leaves message null, which is what makes showProgress use the fragment's ProgressBar instead
     * of a dialog.
     */
    public RequestTask(Fragment fragment, TaskCallback request,
                       int progressBarId, String title) {
        this.context = fragment.getActivity();
        this.fragment = fragment;
        this.progressBarId = progressBarId;
        this.request = request;
        this.title = title;
    }

    private void showProgress() {

        // Failures while showing progress are logged with title as the tag and swallowed, so the
        // request still runs.
        try {
            if (message != null)
                progressDialog = ProgressDialog.show(context, title, message, true, false);
            else if (fragment != null) {
                View view = fragment.getView();
                // A fragment with no view gets no indicator.
                if (view == null) return;
                ProgressBar progressBar = view.findViewById(progressBarId);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(title, e.getMessage(), e);
        }
    }

    @Override
    protected Exception doInBackground(Void... ignored) {

        try {
            // With three attempts, timeouts on the first two call onRetry twice and a third
            // timeout returns the expiry message; an expired session on the first two attempts
            // retries without calling onRetry.
            for (int i = 0; i < maxRetries; i++) {
                try {
                    request.execute();
                    break;
                } catch (Exception e) {
                    Log.e(title, e.getMessage(), e);
                    // Timeouts and expired sessions are retried; other errors end the task
                    if(e instanceof JsonParseException
                            && e.getMessage() != null
                            && e.getMessage().endsWith("timed out")) {
                        if(i == maxRetries - 1) {
                            return new Exception("Tente novamente, a conexão" +
                                    " com o servidor expirou!");
                        } else if(retryListener != null) retryListener.onRetry();
                        continue;
                    }
                    else if(e instanceof JsonParseException
                        && e.getMessage() != null
                        && e.getMessage().contains("SysMobile.exe")
                        && e.getMessage().startsWith("Access violation at address")) {
                        // This server fault is reported at once, without retrying.
                        return new Exception("Erro, reinicie o 'SysMobile.exe' no servidor!");
                    } else if(e instanceof JsonParseException
                        && e.getMessage() != null
                        && e.getMessage().equals("The specified session has expired " +
                            "due to inactivity or was an " +
                            "invalid Session ID")
                        && i < maxRetries - 1) continue;
                    else if(e instanceof HttpHostConnectException)
                        return new HttpHostConnectException(((HttpHostConnectException) e).getHost(),
                            new ConnectException("Informe o endereço e a porta de conexão corretamente!"));
                    // Any other error, or a session still expired on the last attempt, stops the
                    // retries and is passed to onPostExecute.
                    return e;
                }
            }
            // Reached only through the break after a successful attempt.
            return null;
        } finally {
            // Runs on the worker thread on every exit, including returns from the catch and thrown
            // errors, which is why hideProgress posts the ProgressBar change to the UI thread.
            hideProgress();
        }
    }

    public void hideProgress() {

        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            } else if (fragment != null) {
                Activity activity = fragment.getActivity();
                if (activity == null) return;
                // View changes must run on the UI thread; a detached fragment has no activity, and
                // its bar is left as it is.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = fragment.getView();
                        ProgressBar progressBar = view != null ?
                                view.findViewById(progressBarId) : null;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(title, e.getMessage(), e);
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        // onError is also the success path: it receives null when an attempt succeeded, so
        // implementations must treat null as success.
        request.onError(e);
    }

    @Override
    protected void onProgressUpdate(String... text) {
        super.onProgressUpdate(text);
        // Only dialog mode shows progress text, taken from the first string; ProgressBar mode
        // ignores it.
        if (progressDialog != null) progressDialog.setMessage(text[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so the indicator appears before the first
        // attempt.
        showProgress();
    }

    /**
     * onRetry is invoked on the worker thread, before the next attempt after a timeout.
     */
    public interface RetryListener {
        void onRetry();
    }
}
