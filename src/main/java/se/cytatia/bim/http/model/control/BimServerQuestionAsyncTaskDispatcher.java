package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;

/**
 * Runs one BimServerQuestion on an AsyncTask and sends the outcome to the listener on the main
 * thread.
 */
public class BimServerQuestionAsyncTaskDispatcher extends AsyncTask<Void, Integer, SHError> implements ServerMessage
{
    private static final String TAG = BimServerQuestionAsyncTaskDispatcher.class.getSimpleName();

    private static final boolean DEBUG = false;
    
    private String mName;
    private List<NameValuePair> mParams;
    private BimParser mResponseParser;
    private InputStream mKeystore;
    private BimServerQuestion mQuestion;
    private ServerMessageListener mMessageStatusListener;
    private OnHttpModelControlListener mListener;

    private String mStackTraceString;

    public BimServerQuestionAsyncTaskDispatcher(String name, List<NameValuePair> params, BimParser responseParser, InputStream keystore, OnHttpModelControlListener listener)
    {
        mName = name;
        mParams = params;
        mResponseParser = responseParser;
        mKeystore = keystore;
        mListener = listener;
    }
    
    @Override
    public void attachStackTrace(String value)
    {
        mStackTraceString = value;
    }

    @Override
    public void cancel()
    {
        // The flag is set before cancel(false) so a request already running still completes.
        // onPostExecute is then not called by AsyncTask, so the listener is not notified; the
        // queue is told in onCancelled.
        mCancelled = true;
        this.cancel(false);
    }

    /**
     * Called instead of onPostExecute for a message cancelled while in flight, so that the queue
     * goes on with the messages behind it.
     */
    @Override
    protected void onCancelled(SHError error)
    {
        if (mMessageStatusListener != null)
        {
            mMessageStatusListener.onMessageHandled(this);
        }
    }

    @Override
    protected SHError doInBackground(Void... params)
    {
        // The question is created here on the background thread because its constructor adds
        // fields to mParams.
        mQuestion = new BimServerQuestion(mResponseParser, mParams, mKeystore);
        return mQuestion.sendMessageBlocking();
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public String getStackTrace()
    {
        return mStackTraceString;
    }

    @Override
    protected void onPostExecute(SHError error)
    {
        try
        {
            if (mListener == null)
            {
                if (mMessageStatusListener != null)
                {
                    mMessageStatusListener.onMessageHandled(this);
                }
                return;
            }
            
            // An error takes priority over cancellation. A cancelled request that failed is still
            // reported as an error.
            if (error != null)
            {
                mListener.onError(error);
            }
            else
            {
                if (mCancelled)
                {
                    mListener.onCancel();
                }
                else
                {
                    mListener.onData(mQuestion.getData(), "");
                }
            }
        }
        catch (Throwable t)
        {
            // exceptions thrown by the listener are ignored
        }

        // When mListener is null, the early return above tells the queue itself.
        if (mMessageStatusListener != null)
        {
            mMessageStatusListener.onMessageHandled(this);
        }
    }

    @Override
    public void send(ServerMessageListener listener)
    {
        mMessageStatusListener = listener;
        this.execute();
    }
    
    @Override
    public String toString()
    {
        return mName;
    }
    
    private boolean mCancelled;
}
