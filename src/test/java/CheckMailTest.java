/*
 * Drives the MIDlet against a local Dovecot server over POP3 and IMAP, plain and TLS, and then
 * through the folder canvas's menus. setUp starts Dovecot and then the program, and the program
 * runs for the whole class. Each test calls check, which empties the server's INBOX, puts the
 * given mails there, adds a new mailbox, runs a check and returns the folder canvas. The static
 * boxes counter is shared by every test, so mailbox names (box1, box2, ...) and the phone's inbox
 * folder name depend on how many mailboxes were added before.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checking mail over POP3 and IMAP against Dovecot, opening mails and the Inbox menu.
 */
public class CheckMailTest extends MidletDriver
{
    /**
     * A mail with an encoded-word subject folded over two lines in two encodings, a windows-1251
     * quoted-printable body, and a line beginning with a dot. The tests use it to check header and
     * body decoding, and that POP3 dot handling keeps the leading dot.
     */
    static final String HELLO = "From: Alice <alice@localhost>\nTo: tester@localhost\n"
        + "Subject: =?UTF-8?B?0J/RgNC40LLQtdGC?=\n =?UTF-8?Q?_=D0=BC=D0=B8=D1=80?=\n"
        + "Content-Type: text/plain; charset=windows-1251;\nContent-Transfer-Encoding: quoted-printable\n\n"
        + "=CF=F0=E8=E2=E5=F2 :-)\n.dot line\n";

    /**
     * Count of mailboxes added so far in this program run; check raises it before naming each new
     * mailbox.
     */
    static int boxes = 0;

    @BeforeAll
    static void setUp() throws Exception
    {
        startDovecot();
        start("memory");
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        stopDovecot();
    }

    static String mail(String subject)
    {
        // The body "Text of <subject>" lets a test tell from an opened page which mail it shows.
        return "From: Bob <bob@localhost>\nTo: tester@localhost\nSubject: " + subject + "\n\nText of " + subject + "\n";
    }

    /** Empties the server's mailbox, adds a new mailbox in the program and checks mail in it. */
    static FolderCanvas check(boolean pop3, boolean ssl, int port, String password, String... mails) throws Exception
    {
        // Expunges everything first, so only this call's mails are on the server.
        run("doveadm", "-c", mailDir + "/dovecot.conf", "expunge", "-u", "tester", "mailbox", "INBOX", "all");
        for (String mail : mails)
        {
            // each mailbox's mails differ in size, since a new mailbox starts with the timestamp
            // of the one loaded before
            putMail("X-Box: " + "x".repeat(boxes) + "\n" + mail);
        }
        toMainMenu();
        choose("\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438");
        // Pre-increment: the first call names "box1", and from then on inbox() answers
        // "inbox-box1".
        String name = "box" + ++boxes;
        // The first mailbox is added directly from the main menu entry. Later ones need the
        // mailbox list's menu command and its add entry.
        if (boxes > 1)
        {
            awaitScreen("accountList");
            command("menuCommand");
            choose("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439 \u044f\u0449\u0438\u043a");
        }
        // Port 3025 is GreenMail's test SMTP port. Only the receiving protocol, TLS flag, port and
        // password vary between calls.
        addMailbox(name, pop3, ssl, port, 3025, password);
        choose(name);
        choose("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u043e\u0447\u0442\u0443");
        awaitWorker();
        // Waits for either the folder canvas or a dialog, so a failed login also returns. Callers
        // that expect a failure read dialogText() instead of the canvas.
        await(() -> current() == field("folderCanvas") || current() instanceof DialogCanvas);
        return field("folderCanvas");
    }

    static void toMainMenu()
    {
        // Sets the main menu directly, wherever the previous test left the display.
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(field("mainMenu"));
        await(() -> current() == field("mainMenu"));
    }

    static String inbox()
    {
        // Derived from the current count. After the third check it answers "inbox-box3".
        return "inbox-box" + boxes;
    }

    static void openSelected(FolderCanvas canvas)
    {
        int tabs = canvas.getTabCount();
        key(canvas.getKeyCode(Canvas.FIRE));
        // Opening a row adds a page tab, so a tab count one higher shows that the page is there.
        await(() -> canvas.getTabCount() == tabs + 1);
    }

    static String lastPage(FolderCanvas canvas)
    {
        // The newest tab, which holds the page just opened.
        return text(canvas.getTab(canvas.getTabCount() - 1).view);
    }

    @Test
    void pop3ListsNewMailsLeavesOutSpamSavesThemAndOpensOne() throws Exception
    {
        // Adding X-Spam: YES in front of Subject marks the second mail as spam. One row, a count
        // of 1 in the title and one stored mail show that it is neither listed nor saved.
        FolderCanvas canvas = check(true, false, 10110, "secret", HELLO, mail("Spam").replace("Subject", "X-Spam: YES\nSubject"));
        assertEquals(1, canvas.getTab(0).view.items.size());
        assertEquals("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 1", canvas.getTab(0).title);
        assertEquals(1, ((MailStore) field("settings")).listMails(inbox()).length);
        assertTrue(text(canvas.getTab(0).view).contains("\u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440"));

        openSelected(canvas);
        // Checks that the opened body was decoded from its charset and quoted-printable.
        assertTrue(lastPage(canvas).contains("\u041f\u0440\u0438\u0432\u0435\u0442 [0]"), lastPage(canvas));
        assertTrue(lastPage(canvas).contains(".dot line"), lastPage(canvas));
        assertEquals(1, canvas.getTab(0).view.items.size());

        // nothing changed on the server
        key('#');
        // Goes back to the main menu and checks the same mailbox again while its mails are still
        // on the server. That check ends in the dialog asserted below, not in new rows.
        choose("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e");
        choose("\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438");
        choose("box" + boxes);
        choose("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u043e\u0447\u0442\u0443");
        assertEquals("\u041d\u0435\u0442 \u043d\u043e\u0432\u043e\u0439 \u043f\u043e\u0447\u0442\u044b", dialogText());
    }

    @Test
    void wrongPasswordShowsTheServersRefusal() throws Exception
    {
        // No mails are needed; the login fails before any listing.
        check(true, false, 10110, "wrong");
        // The server's own refusal text reaches the dialog.
        assertTrue(dialogText().contains("Authentication failed"), dialogText());
    }

    @Test
    void imapOpensAMailFetchingItsBodyOnceThenFromThePhone() throws Exception
    {
        // a password with a space logs in as typed (Dovecot looks at its users file at most once
        // a second)
        java.nio.file.Path users = new java.io.File(mailDir, "users").toPath();
        java.nio.file.Files.write(users, "tester:{PLAIN}my secret\n".getBytes());
        // Waits just over a second, so that Dovecot reads the new users file before the login.
        Thread.sleep(1100);
        FolderCanvas canvas;
        try
        {
            canvas = check(false, false, 10143, "my secret", mail("One"), HELLO);
        }
        finally
        {
            // Restores the usual password even if the check fails, because later tests log in with
            // "secret". The sleep waits for the next re-read in the same way.
            java.nio.file.Files.write(users, "tester:{PLAIN}secret\n".getBytes());
            Thread.sleep(1100);
        }
        assertEquals("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 2", canvas.getTab(0).title);
        openSelected(canvas);
        // Row 0 is HELLO, the mail put last.
        assertTrue(lastPage(canvas).contains("\u041f\u0440\u0438\u0432\u0435\u0442 [0]"), lastPage(canvas));
        // the fetched mail takes its row's place, and each row opens its own mail
        assertEquals(2, canvas.getTab(0).view.items.size());
        hold('8', () -> canvas.getTab(0).view.selected == 1);
        openSelected(canvas);
        assertTrue(lastPage(canvas).contains("Text of One"), lastPage(canvas));

        // Empties the server. HELLO still opens afterwards, which shows that its body now comes
        // from the phone.
        run("doveadm", "-c", mailDir + "/dovecot.conf", "expunge", "-u", "tester", "mailbox", "INBOX", "all");
        hold('2', () -> canvas.getTab(0).view.selected == 0);
        openSelected(canvas);
        assertTrue(lastPage(canvas).contains("\u041f\u0440\u0438\u0432\u0435\u0442 [0]"), lastPage(canvas));
    }

    @Test
    void inboxMenuRepliesQuotesAndForwards() throws Exception
    {
        FolderCanvas canvas = check(true, false, 10110, "secret", mail("One"), HELLO);
        openSelected(canvas);
        // The form's fields are read once and reused for the reply, quote and forward below.
        TextField subject = field("subjectField");
        TextField to = field("toField");
        TextField body = field("bodyField");

        key('#');
        choose("\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c");
        awaitScreen("letterForm");
        assertEquals("\u041e\u0442\u0432\u0435\u0442 \u043d\u0430: \u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440", subject.getString());
        // A reply goes to the original From header, display name included.
        assertEquals("Alice <alice@localhost>", to.getString());

        // Replying switched to the letter form, so the canvas is shown again before its next menu.
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
        key('#');
        choose("\u0426\u0438\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c");
        awaitScreen("letterForm");
        // Quoted lines carry a " >" prefix.
        assertTrue(body.getString().contains(" >\u041f\u0440\u0438\u0432\u0435\u0442 :-)"), body.getString());

        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
        key('#');
        choose("\u041f\u0435\u0440\u0435\u0441\u043b\u0430\u0442\u044c");
        awaitScreen("letterForm");
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442 \u043c\u0438\u0440", subject.getString());
        assertTrue(body.getString().contains(".dot line"), body.getString());

        // the session's connection has ended: a mail not yet in the phone gives the I/O error
        javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(canvas);
        hold('8', () -> canvas.getTab(0).view.selected == 1);
        // Presses FIRE directly instead of calling openSelected, because a failed open adds no tab
        // and openSelected would wait for one.
        key(canvas.getKeyCode(Canvas.FIRE));
        assertTrue(dialogText().contains("connection closed"), dialogText());
    }

    @Test
    void inboxMenuDeletesFromTheServerAndFromThePhone() throws Exception
    {
        // the spam mail sits on the server between the listed ones
        FolderCanvas canvas = check(true, false, 10110, "secret", mail("A"),
            mail("Spam").replace("Subject", "X-Spam: YES\nSubject"), mail("B"), mail("C"));
        MailStore store = field("settings");
        // the last row, A, goes, and so does its mail in the phone
        key('7');
        await(() -> canvas.getTab(0).view.selected == 2);
        key('#');
        choose("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430");
        awaitScreen("folderCanvas");
        assertEquals("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 2", canvas.getTab(0).title);
        // The store keeps arrival order, so after A goes B is record 0 and C is record 1, the
        // reverse of the rows.
        assertEquals(2, store.listMails(inbox()).length);
        assertEquals("B", store.loadMail(inbox(), 0).getHeader("Subject"));
        assertEquals("C", store.loadMail(inbox(), 1).getHeader("Subject"));

        // row 0, C, opens its own body and is deleted on the server when the session closes
        key('1');
        // Row 0 is C, the newest.
        await(() -> canvas.getTab(0).view.selected == 0);
        openSelected(canvas);
        assertTrue(lastPage(canvas).contains("Text of C"), lastPage(canvas));
        key('#');
        choose("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        key('#');
        choose("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0441\u0435\u0441\u0441\u0438\u044e");
        assertEquals("\u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430", dialogText());
        // Only C left the server, and only once the session closed. The spam mail was never listed
        // yet stays on the server.
        assertEquals(java.util.Arrays.asList("A", "Spam", "B"), serverSubjects());

        // A fresh mailbox with two mails. boxes rises, so inbox() now names the new box's folder.
        check(true, false, 10110, "secret", mail("D"), mail("E"));
        key('#');
        choose("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        awaitWorker();
        key('#');
        choose("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u0441 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430");
        awaitScreen("folderCanvas");
        assertEquals("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 0", canvas.getTab(0).title);
        assertEquals(0, store.listMails(inbox()).length);
        key('#');
        choose("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0441\u0435\u0441\u0441\u0438\u044e");
        // Called only to wait for the session-closed dialog before asking the server.
        dialogText();
        assertEquals(0, serverSubjects().size());
    }

    static java.util.List<String> serverSubjects() throws Exception
    {
        // doveadm prints one "hdr.subject: ..." line per mail in the mailbox's order.
        Process process = new ProcessBuilder("doveadm", "-c", mailDir + "/dovecot.conf", "fetch", "-u", "tester",
            "hdr.subject", "mailbox", "INBOX").start();
        java.util.List<String> subjects = new java.util.ArrayList<>();
        for (String line : new String(process.getInputStream().readAllBytes()).split("\n"))
        {
            if (line.startsWith("hdr.subject: "))
            {
                // 13 is the length of the "hdr.subject: " prefix.
                subjects.add(line.substring(13).trim());
            }
        }
        // Waits only after the output has been read to its end.
        process.waitFor();
        return subjects;
    }

    @Test
    void hashOnTheSplashScreenStopsACheck() throws Exception
    {
        // 150 mails, so the check lasts long enough for a key press to stop it.
        String[] mails = new String[150];
        for (int i = 0; i < mails.length; i++)
        {
            mails[i] = mail("M" + i);
        }
        run("doveadm", "-c", mailDir + "/dovecot.conf", "expunge", "-u", "tester", "mailbox", "INBOX", "all");
        for (String m : mails)
        {
            putMail(m);
        }
        toMainMenu();
        choose("\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438");
        // Post-increment gives the same name as check's pre-increment: with boxes at 3 the test
        // sees 3 > 0, boxes becomes 4, and the mailbox is "box4".
        if (boxes++ > 0)
        {
            awaitScreen("accountList");
            command("menuCommand");
            choose("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439 \u044f\u0449\u0438\u043a");
        }
        addMailbox("box" + boxes, true, false, 10110, 3025, "secret");
        choose("box" + boxes);
        choose("\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043f\u043e\u0447\u0442\u0443");
        // The steps of check are repeated inline here, because check returns only after the worker
        // has finished. '#' has to come while the worker still runs behind the splash screen.
        await(() -> ((ZMailClientThread) field("worker")).isRunning() && current() instanceof SplashScreen);
        key('#');
        awaitWorker();
        // Fewer than all 150 rows means the check stopped early.
        assertTrue(((FolderCanvas) field("folderCanvas")).getTab(0).view.items.size() < 150);
    }

    @Test
    void closingAPageTheSessionAndGoingBackToTheMainMenu() throws Exception
    {
        FolderCanvas canvas = check(true, false, 10110, "secret", HELLO);
        openSelected(canvas);
        // With the page open there are four tabs, and index 3 is the page. Closing it leaves
        // three.
        hold('6', () -> canvas.selectedIndex == 3);
        key('#');
        choose("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443");
        awaitScreen("folderCanvas");
        assertEquals(3, canvas.getTabCount());

        key('#');
        choose("\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e");
        awaitScreen("mainMenu");
        // The back command returns from the main menu to the still-open session's canvas.
        command("backCommand");
        awaitScreen("folderCanvas");

        key('#');
        choose("\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0441\u0435\u0441\u0441\u0438\u044e");
        assertEquals("\u0421\u0435\u0441\u0441\u0438\u044f \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430", dialogText());
        // Dismisses the dialog, which leads to the main menu.
        key('#');
        awaitScreen("mainMenu");

        choose("\u0422\u0440\u0430\u0444\u0444\u0438\u043a");
        String traffic = dialogText();
        // Both kilobyte counts must start with a nonzero digit. formatKb rounds up, so any traffic
        // at all shows as at least 1.
        assertTrue(traffic.matches(".*\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439: [1-9][0-9]* \u043a\u0431.*\u0418\u0441\u0445\u043e\u0434\u044f\u0449\u0438\u0439: [1-9][0-9]* \u043a\u0431.*"), traffic);
    }

    @Test
    void tlsReceivesOverPop3sAndImaps() throws Exception
    {
        // Ports 10995 and 10993 are the POP3 and IMAP servers over TLS.
        assertEquals("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 1", check(true, true, 10995, "secret", HELLO).getTab(0).title);
        assertEquals("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435: 1", check(false, true, 10993, "secret", HELLO).getTab(0).title);
    }
}
