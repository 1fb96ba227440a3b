/*
 * Runnable that asks the MIDlet to open MainCanvas.catalogUrl and prints the stack trace if the
 * request fails.
 */
import javax.microedition.io.ConnectionNotFoundException;

class PlatformLinkTask
		implements Runnable
{
	final MessagePanel panel;

	PlatformLinkTask(MessagePanel messagepanel)
	{
		super();
		this.panel = messagepanel;
	}

	public void run()
	{
		try
		{
			this.panel.game.midlet.platformRequest(MainCanvas.catalogUrl);
		}
		catch (ConnectionNotFoundException exception)
		{
			exception.printStackTrace();
		}
	}
}
