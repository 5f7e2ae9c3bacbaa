/*
 * Checks the folders a mailbox keeps in the phone, without a receiving server: viewing them, the
 * Outbox and Sent menus, and MailStore's records. setUp adds one mailbox and saves five letters,
 * S1 to S5, to Outbox. The tests run in a fixed order and share the canvas, the store and
 * GreenMail's received mails, so each test starts from the state the previous one left. Outbox is
 * tab 1 and Sent is tab 2, and the highlighted row is the newest mail.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The folders read from the phone without a server, the Outbox and Sent menus, and the record
 * index of MailStore.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class FoldersTest extends MidletDriver
{
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

    static FolderCanvas canvas;

    static MailStore store;

    @BeforeAll
    static void setUp() throws Exception
    {
        start("memory");
        choose("\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438");
        // Port 3025 matches GreenMail's test SMTP server, which the sending tests deliver to.
        addMailbox("box", true, false, 10110, 3025, "secret");
        store = field("settings");
        canvas = field("folderCanvas");
        // Saved in order, so Outbox holds records S1 to S5.
        for (int i = 1; i <= 5; i++)
        {
            save("S" + i);
        }
    }

    static void save(String subject)
    {
        Display.getDisplay(midlet).setCurrent(field("accountList"));
        choose("box");
        choose("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u043f\u0438\u0441\u044c\u043c\u043e");
        awaitScreen("letterForm");
        ((TextField) field("subjectField")).setString(subject);
        ((TextField) field("toField")).setString("bob@localhost");
        ((TextField) field("bodyField")).setString("Body of " + subject);
        // Saves the letter to Outbox without sending it.
        command("saveCommand");
    }

    static java.util.List<String> subjects(String folder)
    {
        java.util.List<String> subjects = new ArrayList<>();
        // Loads every record in store order, oldest first, unlike the canvas's rows.
        for (int i = 0; i < store.listMails(folder).length; i++)
        {
            subjects.add(store.loadMail(folder, i).getHeader("Subject"));
        }
        return subjects;
    }

    static java.util.List<String> received() throws Exception
    {
        java.util.List<String> subjects = new ArrayList<>();
        for (jakarta.mail.internet.MimeMessage message : greenMail.getReceivedMessages())
        {
            subjects.add(message.getSubject());
        }
        // Sorted, so comparisons do not depend on the order mails arrive in.
        Collections.sort(subjects);
        return subjects;
    }

    static void menu(int tab, String entry)
    {
        Display.getDisplay(midlet).setCurrent(canvas);
        awaitScreen("folderCanvas");
        // Moves to the tab by holding '6' only when it is not already selected. A null entry just
        // selects the tab.
        if (canvas.selectedIndex != tab)
        {
            hold('6', () -> canvas.selectedIndex == tab);
        }
        if (entry != null)
        {
            key('#');
            choose(entry);
        }
    }

    @Test
    @Order(1)
    void viewFoldersFillsTheTabsFromThePhone()
    {
        Display.getDisplay(midlet).setCurrent(field("accountList"));
        choose("box");
        choose("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u043f\u0430\u043f\u043a\u0438");
        awaitWorker();
        awaitScreen("folderCanvas");
        // Three tabs, with the folder contents read from the phone.
        assertEquals(3, canvas.getTabCount());
        assertEquals("\u0418\u0441\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 5", canvas.getTab(1).title);
        assertEquals(5, canvas.getTab(1).view.items.size());
    }

    static String open(int tab)
    {
        menu(tab, null);
        int tabs = canvas.getTabCount();
        key(canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        await(() -> canvas.getTabCount() == tabs + 1);
        // The new page sits at the old tab count as its index.
        return text(canvas.getTab(tabs).view);
    }

    @Test
    @Order(2)
    void outboxMenuEditsSendsDeletesAndSendsAll() throws Exception
    {
        // The highlighted Outbox row is S5, the newest.
        assertTrue(open(1).contains("Body of S5"));
        menu(1, "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c");
        awaitScreen("letterForm");
        assertEquals("S5", ((TextField) field("subjectField")).getString());
        // The body field comes back with a trailing newline.
        assertEquals("Body of S5\n", ((TextField) field("bodyField")).getString());

        menu(1, "\u041e\u0442\u043e\u0441\u043b\u0430\u0442\u044c");
        await(() -> greenMail.getReceivedMessages().length == 1);
        awaitWorker();
        assertEquals(Arrays.asList("S1", "S2", "S3", "S4"), subjects("outbox-box"));
        // Sending the highlighted S5 moves it from Outbox to Sent.
        assertEquals(Arrays.asList("S5"), subjects("sent-box"));

        // the highlighted row is S4: that mail leaves the phone
        menu(1, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c");
        assertEquals(Arrays.asList("S1", "S2", "S3"), subjects("outbox-box"));
        assertEquals(3, canvas.getTab(1).view.items.size());

        menu(1, "\u041e\u0442\u043e\u0441\u043b\u0430\u0442\u044c \u0432\u0441\u0435");
        // At least 4, because S5 from the earlier send is still counted.
        await(() -> greenMail.getReceivedMessages().length >= 4);
        awaitWorker();
        assertEquals(Arrays.asList("S1", "S2", "S3", "S5"), received());
        assertEquals(0, store.listMails("outbox-box").length);
        assertEquals(0, canvas.getTab(1).view.items.size());
        // Sent keeps the order of appending: S5 first, then S1 to S3.
        assertEquals(Arrays.asList("S5", "S1", "S2", "S3"), subjects("sent-box"));
        assertEquals(4, canvas.getTab(2).view.items.size());

        save("S6");
        // S6 is saved only so that "delete all" has something to remove.
        menu(1, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435");
        assertEquals(0, store.listMails("outbox-box").length);
        assertEquals(0, canvas.getTab(1).view.items.size());
    }

    @Test
    @Order(3)
    void sentMenuSendsAgainEditsAndDeletes() throws Exception
    {
        // Clears the mails received in test 2, so the counts below start from zero.
        greenMail.reset();
        // The highlighted Sent row is S3, the last one appended.
        assertTrue(open(2).contains("Body of S3"));
        menu(2, "\u041e\u0442\u043e\u0441\u043b\u0430\u0442\u044c \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e");
        await(() -> greenMail.getReceivedMessages().length == 1);
        awaitWorker();
        assertEquals(Arrays.asList("S3"), received());

        menu(2, "\u041e\u0442\u043e\u0441\u043b\u0430\u0442\u044c \u0432\u0441\u0435 \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e");
        await(() -> greenMail.getReceivedMessages().length >= 5);
        awaitWorker();
        // Resending all four Sent mails adds to the earlier S3, so S3 arrives twice.
        assertEquals(Arrays.asList("S1", "S2", "S3", "S3", "S5"), received());

        menu(2, "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c");
        awaitScreen("letterForm");
        assertEquals("S3", ((TextField) field("subjectField")).getString());

        menu(2, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c");
        // Deletion removes the highlighted S3.
        assertEquals(Arrays.asList("S5", "S1", "S2"), subjects("sent-box"));
        menu(2, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435");
        assertEquals(0, store.listMails("sent-box").length);
        assertEquals(0, canvas.getTab(2).view.items.size());
    }

    @Test
    @Order(4)
    void mailStoreKeepsItsIndexInStepWithTheRecords()
    {
        MailMessage header = new MailMessage();
        header.addHeader("Subject: one");
        // A mail saved with headersOnly set loads back as type 1.
        header.headersOnly = "1";
        store.appendMail("index", header, "uid1");
        MailMessage two = new MailMessage("a", "b", "two");
        two.addBodyLine("body");
        store.appendMail("index", two, "uid2");
        store.appendMail("index", new MailMessage("a", "b", "three"), "uid3");
        assertEquals(Arrays.asList("uid1", "uid2", "uid3"), Arrays.asList(store.listMails("index")));
        assertEquals(1, store.loadMail("index", 0).getType());
        // loadMailHeaders with one line returns the first body line, and with zero lines it
        // returns none.
        assertEquals("body", store.loadMailHeaders("index", 1, 1).getLine(0));
        assertEquals(0, store.loadMailHeaders("index", 1, 0).getLineCount());

        // another folder listed in between does not change which records are read
        store.listMails("outbox-box");
        store.deleteMail("index", 1);
        assertEquals(Arrays.asList("uid1", "uid3"), Arrays.asList(store.listMails("index")));
        // After record 1 is deleted, "three" moves up from 2 to 1.
        assertEquals("three", store.loadMail("index", 1).getHeader("Subject"));

        // a full mail replaces the headers under the same place, and is no longer type 1
        MailMessage full = new MailMessage("a", "b", "one");
        full.addBodyLine("full body");
        // Saving at place 0 replaces the record there, so the count stays 2.
        store.saveMail("index", full, 0, "uid1");
        assertEquals(0, store.loadMail("index", 0).getType());
        assertEquals("full body", store.loadMail("index", 0).getLine(0));
        assertEquals(2, store.listMails("index").length);
    }
}
