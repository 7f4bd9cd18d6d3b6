/*
 * Runs one BimServerQuestion on its own plain Thread instead of an AsyncTask, so it can be started
 * from a thread with no Looper. send records the status listener and starts the thread, which
 * sends the question, reports the outcome to the OnHttpModelControlListener and then tells the
 * status listener the message is handled. All callbacks run on that worker thread, not on the
 * thread that called send.
 */
package se.cytatia.bim.http.model.control;

import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.BimServerQuestion;
import se.cytatia.bim.http.model.parser.BimParser;

public class BimServerQuestionNonLooperDispatcher implements ServerMessage
{
    private static final String TAG = BimServerQuestionNonLooperDispatcher.class.getSimpleName();
    private static final boolean DEBUG = false;
    private String mName;
    private final List<NameValuePair> mParams;
    private final BimParser mResponseParser;
    private final InputStream mKeystore;
    private final OnHttpModelControlListener mListener;
    private BimServerQuestion mQuestion;
    private ServerMessageListener mMessageStatusListener;
    private String mStackTraceString;
    
    public BimServerQuestionNonLooperDispatcher(String name, List<NameValuePair> params, BimParser responseParser, InputStream keystore,
            OnHttpModelControlListener listener)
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
        // Only marks the message; the request already running still completes, and the flag is
        // checked just before success is reported.
        mCancelled = true;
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
    public void send(ServerMessageListener listener)
    {
        mMessageStatusListener = listener;
        // Every call starts a new thread and a new question, so sending the same dispatcher twice
        // runs the request twice.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                // Building the question appends its fixed pairs to mParams, the list the caller
                // passed in.
                mQuestion = new BimServerQuestion(mResponseParser, mParams, mKeystore);
                SHError error = mQuestion.sendMessageBlocking();
                if (mListener != null)
                {
                    try
                    {
                        // An error wins over cancellation: a cancelled message that failed still
                        // gets onError, and onCancel is given only when the request succeeded.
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
                }

                // The status listener is told whether or not mListener is set.
                if (mMessageStatusListener != null)
                {
                    mMessageStatusListener.onMessageHandled(BimServerQuestionNonLooperDispatcher.this);
                }
            }
        });
        thread.start();
    }
    
    @Override
    public String toString()
    {
        return mName;
    }
    
    /**
     * volatile so the worker thread sees a cancel made from another thread.
     */
    private volatile boolean mCancelled;
}
