package app.client;

public class PendingRequest
{
    private String response;
    private boolean done = false;

    public String getResponse()
    {
        return response;
    }

    public synchronized boolean isDone()
    {
        return done;
    }

    public void onFailure(String reason){}
    public void onSuccess(String text){}

    public void setResponse(String response)
    {
        this.response = response;
    }

    public synchronized void setDone(boolean done)
    {
        this.done = done;
    }
}
