import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator inside the test JVM, as a user would: the screen shown, the
 * entry chosen, the command given. Dovecot is started for the test by servers/mail-servers.sh.
 */
public class MidletDriver
{
    protected static Main midlet;

    protected static File mailDir;

    /** Starts the MIDlet (headless, record stores as given) and waits for the main menu. */
    protected static Main start(String rms) throws Exception
    {
        // With the system class loader, the MIDlet's classes are the test's own, so the casts and
        // reflection below work.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "Main"});
        // Waits until the MIDlet is built and its main menu is both set and shown.
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Main
            && field((Main) MIDletBridge.getCurrentMIDlet(), "mainMenu") != null
            && current((Main) MIDletBridge.getCurrentMIDlet()) == field((Main) MIDletBridge.getCurrentMIDlet(), "mainMenu"));
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts Dovecot with an empty mailbox for user tester, password secret. */
    protected static void startDovecot() throws Exception
    {
        mailDir = Files.createTempDirectory("dovecot").toFile();
        run("servers/mail-servers.sh", "dovecot", mailDir.getPath());
    }

    protected static void stopDovecot() throws Exception
    {
        run("doveadm", "-c", mailDir + "/dovecot.conf", "stop");
    }

    /** Puts a mail into tester's mailbox. */
    protected static void putMail(String text) throws Exception
    {
        File file = File.createTempFile("mail", ".eml");
        // CRLF line endings; characters outside ISO-8859-1 become '?', so the text should stay
        // within that charset.
        Files.write(file.toPath(), text.replace("\n", "\r\n").getBytes("ISO-8859-1"));
        // Run through sh so the input redirection works.
        run("sh", "-c", "doveadm -c " + mailDir + "/dovecot.conf save -u tester < " + file);
    }

    protected static void run(String... command) throws Exception
    {
        // inheritIO puts the command's output in the test log. A nonzero exit fails the test.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0)
        {
            throw new AssertionError("failed: " + String.join(" ", command));
        }
    }

    protected static void await(BooleanSupplier condition)
    {
        // Polls every 20 ms for up to 15 s, then fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting");
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name)
    {
        try
        {
            // getDeclaredField looks only at the runtime class, never at inherited fields.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    protected static <T> T field(String name)
    {
        return field(midlet, name);
    }

    protected static Displayable current(Main main)
    {
        return Display.getDisplay(main).getCurrent();
    }

    protected static Displayable current()
    {
        return current(midlet);
    }

    /** Chooses the entry with that label in the list shown. */
    protected static void choose(String label)
    {
        // Screens change asynchronously, so this waits until a list holding the label is shown.
        await(() -> current() instanceof List && index((List) current(), label) != -1);
        List list = (List) current();
        list.setSelectedIndex(index(list, label), true);
        // Calls commandAction with SELECT_COMMAND directly, as an implicit List would on
        // selection.
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    private static int index(List list, String label)
    {
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(label))
            {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the screen held in Main's field of that name. */
    protected static void awaitScreen(String name)
    {
        // Compares by identity with the screen object held in that field.
        await(() -> current() == field(name));
    }

    /** Gives the command held in Main's field of that name on the screen shown. */
    protected static void command(String name)
    {
        ((CommandListener) midlet).commandAction((Command) field(name), current());
    }

    /** Fills the text fields of the form shown, by label, in pairs of label and text. */
    protected static void fill(String... labelsAndTexts)
    {
        await(() -> current() instanceof Form);
        Form form = (Form) current();
        for (int p = 0; p < labelsAndTexts.length; p += 2)
        {
            boolean found = false;
            for (int i = 0; i < form.size(); i++)
            {
                Item item = form.get(i);
                // Every text field whose label starts with the text gets the value. Only a label
                // with no match fails.
                if (item instanceof TextField && item.getLabel().startsWith(labelsAndTexts[p]))
                {
                    ((TextField) item).setString(labelsAndTexts[p + 1]);
                    found = true;
                }
            }
            if (!found)
            {
                throw new AssertionError("no field " + labelsAndTexts[p]);
            }
        }
    }

    /** The text of a view, its rows run together; a frame of its sprite sheet as [N]. */
    protected static String text(ListView view)
    {
        StringBuilder text = new StringBuilder();
        // Items are entries, each a Vector of rows, each a Vector of ListItem.
        for (Object entry : view.items)
        {
            for (Object row : (java.util.Vector) entry)
            {
                for (Object item : (java.util.Vector) row)
                {
                    ListItem listItem = (ListItem) item;
                    text.append(listItem.text != null ? listItem.text : "[" + listItem.imageIndex + "]");
                }
            }
        }
        return text.toString();
    }

    /** The text of the dialog shown. */
    protected static String dialogText()
    {
        await(() -> current() instanceof DialogCanvas);
        return text(((DialogCanvas) current()).textArea);
    }

    /** Presses and releases a key on the canvas shown. */
    protected static void key(int keyCode)
    {
        await(() -> current() instanceof javax.microedition.lcdui.Canvas);
        javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) current();
        // FolderCanvas gets a press and a release; dialogs and the splash screen get only the
        // press.
        if (canvas instanceof FolderCanvas)
        {
            ((FolderCanvas) canvas).keyPressed(keyCode);
            ((FolderCanvas) canvas).keyReleased(keyCode);
        }
        else if (canvas instanceof DialogCanvas)
        {
            ((DialogCanvas) canvas).keyPressed(keyCode);
        }
        else
        {
            ((SplashScreen) canvas).keyPressed(keyCode);
        }
    }

    /** Holds a key on the folder canvas until the condition holds. */
    protected static void hold(int keyCode, BooleanSupplier until)
    {
        FolderCanvas canvas = field("folderCanvas");
        // The key stays pressed, letting the canvas repeat it, until the condition holds.
        canvas.keyPressed(keyCode);
        await(until);
        canvas.keyReleased(keyCode);
    }

    /** Waits for the worker thread to end its job. */
    protected static void awaitWorker()
    {
        // worker is null before the first job, so a null counts as not done.
        await(() -> field("worker") != null && !((Thread) field("worker")).isAlive());
    }

    /** Ticks one choice of a group; -1 unticks the first of a multiple choice. */
    protected static void tick(ChoiceGroup group, int index)
    {
        if (index == -1)
        {
            group.setSelectedIndex(0, false);
        }
        else
        {
            group.setSelectedIndex(index, true);
        }
    }

    /** Adds a mailbox through the mailbox form, for tester on the test servers. */
    protected static void addMailbox(String name, boolean pop3, boolean ssl, int inPort, int smtpPort, String password)
    {
        // Index 0 is POP3, index 1 the other protocol.
        tick(field("incomingProtocolGroup"), pop3 ? 0 : 1);
        fill("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", name, "\u0418\u043c\u044f", "Tester",
            "EMail", "tester@localhost", "\u0410\u0434\u0440\u0435\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445", "127.0.0.1",
            "\u041f\u043e\u0440\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445", "" + inPort,
            "\u041b\u043e\u0433\u0438\u043d \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445", "tester",
            "\u041f\u0430\u0440\u043e\u043b\u044c \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445", password,
            "\u0410\u0434\u0440\u0435\u0441 SMTP", "127.0.0.1", "\u041f\u043e\u0440\u0442 SMTP", "" + smtpPort);
        // One flag ticks both TLS and SSL or unticks both.
        tick(field("tlsGroup"), ssl ? 0 : -1);
        tick(field("sslGroup"), ssl ? 0 : -1);
        command("okCommand");
    }
}
