package com.cascada;

import javax.microedition.midlet.MIDlet;

import unnamed.CrankCanvas;

/**
 * Stand-in for the Cascada community service (sign-in and tell-a-friend), not the real library.
 * It keeps the player's name and own number for this run and, where the service would send a
 * message to a friend's phone, writes that message to standard output.
 */
public class ScoreClient
{
    private String name = "";

    private String status = "";

    // The real service signs the MIDlet in here; the stand-in needs nothing from it.
    public static void init(MIDlet host)
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getStatus()
    {
        return status;
    }

    // Registers the player's own number
    public void submit(String number)
    {
        status = number;
    }

    public void send(String gameId, String number, ScoreParams params, CrankCanvas canvas)
    {
        try
        {
            canvas.showEnd();
            System.out.println("Cascada message to " + number + ": game " + gameId + ", from " + name + " (" + status + "), highscore " + params.params.get("highscore"));
            canvas.showHint();
        }
        catch (Exception e)
        {
            canvas.showException(e);
        }
    }
}
