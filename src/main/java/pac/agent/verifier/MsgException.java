/*
 * Checked exception whose message is fixed when it is constructed.
 */
package pac.agent.verifier;

public class MsgException extends Exception
{
	final String msg;

	public MsgException(String msg)
	{
		this.msg = msg;
	}
	public String getMessage()
	{
		return msg;
	}
}
