/*
 * Holds a request's text and a done flag that the reply path and the timeout thread share;
 * onSuccess and onFailure do nothing unless overridden.
 */
package app.client;

public class PendingRequest
{
    private String request;
    private boolean done = false;

    public String getRequest()
    {
        return request;
    }

    public synchronized boolean isDone()
    {
        return done;
    }

    public void onFailure(String reason){}
    public void onSuccess(String text){}

    public void setRequest(String request)
    {
        this.request = request;
    }

    public synchronized void setDone(boolean done)
    {
        this.done = done;
    }
}
