/*
 * Drives the letter form against GreenMail's SMTP and SMTPS servers. setUp adds two mailboxes:
 * "plain" sends on port 3025 and "secure" uses TLS on 3465. Before each test a form from "plain"
 * is filled with a Cyrillic subject, two recipients and a two-line body. Each test then saves,
 * sends, sends and saves, or cancels that form.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.mail.internet.MimeMessage;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The letter form: saving to Outbox, sending over SMTP and SMTPS to GreenMail, cancelling.
 */
public class LetterTest extends MidletDriver
{
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(new com.icegreen.greenmail.util.ServerSetup[] {ServerSetupTest.SMTP, ServerSetupTest.SMTPS});

    static final String SUBJECT = "\u0422\u0435\u043c\u0430 \u043f\u0438\u0441\u044c\u043c\u0430";

    /**
     * Contains a line break, which bodyOf does not keep.
     */
    static final String BODY = "\u041f\u0440\u0438\u0432\u0435\u0442, \u0411\u043e\u0431!\n\u0412\u0442\u043e\u0440\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430 \u0442\u0435\u043a\u0441\u0442\u0430, \u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0434\u043b\u0438\u043d\u043d\u0430\u044f, \u0447\u0442\u043e\u0431\u044b \u0435\u0451 \u043f\u0435\u0440\u0435\u043d\u0435\u0441\u0442\u0438 \u043d\u0430 \u0447\u0430\u0441\u0442\u0438.";

    @BeforeAll
    static void setUp() throws Exception
    {
        start("memory");
        choose("\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438");
        addMailbox("plain", true, false, 10110, 3025, "secret");
        awaitScreen("accountList");
        command("menuCommand");
        choose("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439 \u044f\u0449\u0438\u043a");
        // The second mailbox goes through the list's menu command, because a mailbox already
        // exists.
        addMailbox("secure", true, true, 10995, 3465, "secret");
    }

    @BeforeEach
    void compose()
    {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(field("accountList"));
        choose("plain");
        choose("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043f\u0438\u0441\u044c\u043c\u043e");
        // Every test starts from this filled form, except sslSendsOverSmtps, which opens its own.
        awaitScreen("letterForm");
        ((TextField) field("subjectField")).setString(SUBJECT);
        ((TextField) field("toField")).setString("bob@localhost, carol@localhost");
        ((TextField) field("bodyField")).setString(BODY);
    }

    static String bodyOf(MailMessage msg)
    {
        MimePart part = new MimePart(msg);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < msg.getLineCount(); i++)
        {
            // Decodes each stored line with the part's charset and transfer encoding and joins the
            // lines without separators. For that reason the saved body is compared with BODY with
            // its newlines removed.
            text.append(MimeCodec.decodeText(msg.getLine(i), part.charset, part.encoding));
        }
        return text.toString();
    }

    @Test
    void saveKeepsTheLetterInOutbox()
    {
        command("saveCommand");
        MailStore store = field("settings");
        assertEquals(1, store.listMails("outbox-plain").length);
        MailMessage saved = store.loadMail("outbox-plain", 0);
        assertEquals(SUBJECT, MimeCodec.decodeText(saved.getHeader("Subject")));
        assertEquals(BODY.replace("\n", ""), bodyOf(saved));
    }

    @Test
    void sendOnlyDeliversToEveryRecipient() throws Exception
    {
        command("sendOnlyCommand");
        // Two recipients give two delivered copies.
        await(() -> greenMail.getReceivedMessages().length == 2);
        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals(SUBJECT, received.getSubject());
        // Line ends are normalised and the text trimmed, so only the text itself is compared.
        assertEquals(BODY, received.getContent().toString().replace("\r\n", "\n").trim());
        assertEquals("\u041f\u0438\u0441\u044c\u043c\u043e \u043e\u0442\u043e\u0441\u043b\u0430\u043d\u043e", dialogText());
    }

    @Test
    void saveAndSendDeliversKeepsInSentAndLeadsBack() throws Exception
    {
        command("saveAndSendCommand");
        await(() -> greenMail.getReceivedMessages().length == 2);
        // Sending and saving keeps a copy in the mailbox's Sent folder.
        assertEquals(1, ((MailStore) field("settings")).listMails("sent-plain").length);
        assertEquals("\u041f\u0438\u0441\u044c\u043c\u043e \u043e\u0442\u043e\u0441\u043b\u0430\u043d\u043e", dialogText());
        // Dismissing the dialog returns to the letter form.
        key('#');
        awaitScreen("letterForm");
    }

    @Test
    void cancelGoesBackToTheMailboxes()
    {
        command("cancelCommand");
        awaitScreen("accountList");
    }

    @Test
    void sslSendsOverSmtps() throws Exception
    {
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(field("accountList"));
        choose("secure");
        choose("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043f\u0438\u0441\u044c\u043c\u043e");
        awaitScreen("letterForm");
        ((TextField) field("subjectField")).setString("Secure");
        ((TextField) field("toField")).setString("bob@localhost");
        // The "secure" mailbox sends over SMTPS to one recipient, so one delivery is awaited.
        command("sendOnlyCommand");
        await(() -> greenMail.getReceivedMessages().length == 1);
        assertEquals("Secure", greenMail.getReceivedMessages()[0].getSubject());
    }
}
