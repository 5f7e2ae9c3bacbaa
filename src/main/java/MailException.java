/**
 * The mail clients' error: carries the server's answer, shown in the error dialog.
 */
public final class MailException extends Exception
{
    public MailException(String message)
    {
        // In ImapClient this is the completion text after the tag, such as "NO LOGIN failed".
        super(message);
    }
}
