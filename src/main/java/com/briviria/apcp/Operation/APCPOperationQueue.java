/*
 * Sends JSON POST requests one after another on a single background thread, retrying each failed
 * request with growing delays. Callers use the static addNewOperation, which either starts a new
 * queue thread seeded with the request or hands the request to the running one. The thread runs a
 * chain of states: an ObjectOperation returns a RetryOperation on failure, the retry sleeps and
 * hands back the same ObjectOperation, and a null result ends the chain so the oldest pending
 * request is taken next. The pending list, the current state and the static thread reference are
 * shared between callers and the queue thread.
 */
package com.briviria.apcp.Operation;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.request.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class APCPOperationQueue extends Thread {
    /**
     * Requests waiting behind the current one, in arrival order; run always takes index 0 next.
     */
    protected List<BasicOperation> mListOfSubmission = new ArrayList<BasicOperation>();
    /**
     * State the loop executes next; null means nothing is in progress, which addOperation uses to
     * decide whether to start a request directly or queue it.
     */
    protected BasicOperation mCurrentState = null;
    private static APCPOperationQueue mOperationThread = null;

    private abstract class BasicOperation {
        public abstract BasicOperation execute();
    }

    public class ObjectOperation extends BasicOperation {
        protected String mUrl;
        protected String mBody;
        private int mRetryCount = 0;
        private int mRetryDelay = 5;

        public ObjectOperation(String url, String body) {
            super();
            mUrl = url;
            mBody = body;
        }

        @Override
        public BasicOperation execute() {
            boolean error = false;
            List<String> values = new ArrayList<String>();
            values.add("application/json; charset=utf-8");
            HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
            headers.put("Content-Type", values);

            try {
                DeviceLog.debug(mUrl + ", " + "Content: " + mBody);
                WebRequest webRequest = new WebRequest(mUrl, "POST", headers);
                webRequest.setBody(mBody);
                webRequest.makeRequest();
                // Any status outside 200 to 299, or any exception while building or sending the
                // request, counts as a failure.
                if (webRequest.getResponseCode() < 200 || webRequest.getResponseCode() >= 300) {
                    error = true;
                }
            } catch (Exception e) {
                DeviceLog.exception("ObjectOperation::Execute", e);
                error = true;
            }

            // The count and delay live in the operation itself, and RetryOperation hands back this
            // same instance, so they carry across attempts. The compound assignment passes the
            // doubled value, so the six waits are 10, 20, 40, 80, 160 and 320 seconds; after the
            // sixth failed retry null ends the chain and the request is dropped.
            int maxRetries = 6;

            if (error && mRetryCount < maxRetries) {
                mRetryCount++;
                return new RetryOperation(this, mRetryDelay *= 2);
            }

            return null;
        }
    }

    public class RetryOperation extends BasicOperation {
        BasicOperation _state;
        int _delay;

        public RetryOperation(BasicOperation state, int delay) {
            super();
            _state = state;
            _delay = delay;
        }

        @Override
        public BasicOperation execute() {
            DeviceLog.debug("RetryOperation: retrying in " + _delay + " seconds");
            try {
                Thread.sleep(_delay * 1000L);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the wrapped operation is still returned
                // and tried again.
                DeviceLog.exception("RetryOperation", e);
            }
            return _state;
        }
    }

    public APCPOperationQueue() {
    }

    private boolean _stopThread = false;

    @Override
    public void run() {
        DeviceLog.debug("Operation Thread Start!");
        // Loops while a state is pending, then pulls the oldest queued operation once the current
        // chain ends with null. The list and the current state are shared with addOperation under
        // the class lock that addNewOperation holds.
        while (mCurrentState != null && !_stopThread) {
            BasicOperation next = mCurrentState.execute();
            synchronized (APCPOperationQueue.class) {
                mCurrentState = next;
                if (mCurrentState == null && mListOfSubmission.size() > 0) {
                    mCurrentState = mListOfSubmission.get(0);
                    mListOfSubmission.remove(0);
                }
                // Clearing the static reference as the loop ends lets the next addNewOperation
                // start a fresh thread instead of adding to this one.
                if (mCurrentState == null)
                    mOperationThread = null;
            }
        }
        DeviceLog.debug("Operation Thread Done!");
    }

    public void addOperation(String url, String content) {
        if (mCurrentState == null) {
            mCurrentState = new ObjectOperation(url, content);
        } else {
            mListOfSubmission.add(new ObjectOperation(url, content));
        }
    }

    public synchronized static void addNewOperation(String url, String content) {
        // A queue clears the field as its loop ends, and isAlive catches a thread that has
        // finished, so a new queue is started.
        if (mOperationThread == null || !mOperationThread.isAlive()) {
            mOperationThread = new APCPOperationQueue();
            mOperationThread.setName("OperationThread");
            mOperationThread.addOperation(url, content);
            mOperationThread.start();
        } else {
            mOperationThread.addOperation(url, content);
        }
    }
}
