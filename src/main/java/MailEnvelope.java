/*
 * Records a message's From header and builds one recipient list from its To, CC and Bcc values,
 * appended in that order. When parseAddresses is false, from stays null and the list stays empty.
 */
import java.util.Vector;

public final class MailEnvelope
{
    public MailMessage message;
    public String from;
    private Vector recipients;

    public MailEnvelope(MailMessage message, boolean parseAddresses)
    {
        this.message = message;
        recipients = new Vector();
        
        if (parseAddresses)
        {
            from = message.getHeader("From");
            String to_addrs[] = message.getHeaderValues("To");
            // Each loop stops once the index reaches the array length, so an empty array adds
            // nothing.
            int i = 0;
            do
            {
                if (i >= to_addrs.length)
                {
                    break;
                }
                recipients.addElement(to_addrs[i]);
                
                i++;
            } while (true);

            String cc_addrs[] = message.getHeaderValues("CC");
            int j = 0;
            do
            {
                if (j >= cc_addrs.length)
                {
                    break;
                }
                recipients.addElement(cc_addrs[j]);
                j++;
            } while (true);

            String bcc_addrs[] = message.getHeaderValues("Bcc");
            int k = 0;
            do
            {
                if (k >= bcc_addrs.length)
                {
                    break;
                }
                recipients.addElement(bcc_addrs[k]);
                k++;
            } while (true);

        }
    }

    public final int getRecipientCount()
    {
        return recipients.size();
    }
    
    /**
     * Indexes follow the To, CC, Bcc order; an index outside the list throws
     * ArrayIndexOutOfBoundsException from Vector.elementAt.
     */
    public final String getRecipient(int index) throws ArrayIndexOutOfBoundsException
    {
        return (String)recipients.elementAt(index);
    }
}
