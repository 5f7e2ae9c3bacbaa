/*
 * Runs the MIDlet with record stores in files under a home directory of its own, so general
 * settings saved before Exit are read back by a second start in the same JVM. Before the restart
 * it opens the two dialogs from the main menu, reads their text and closes each with the '#' key.
 * After it, the About dialog is painted into an image to test one pixel, and a pause and resume
 * must leave the settings form current.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * Start, the About and Traffic dialogs, general settings that hold over a restart, and Exit; a
 * pause and resume.
 */
public class StartTest extends MidletDriver
{
    @Test
    void startSettingsExitAndRestart() throws Exception
    {
        // record stores in files, under a home of the test's own
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        start("file");
        SplashScreen splash = field("splashScreen");
        // The splash screen keeps its last status text in its text field.
        assertEquals("\u0417\u0430\u0433\u0440. \u0430\u0434\u0440\u0435\u0441\u043d\u043e\u0439 \u043a\u043d\u0438\u0433\u0438", field(splash, "text"));
        List menu = (List) current();
        assertEquals("InetTools EMail 0.2", menu.getTitle());
        String[] entries = {"\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438", "\u041e\u0431\u0449\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u0410\u0434\u0440\u0435\u0441\u043d\u0430\u044f \u043a\u043d\u0438\u0433\u0430", "\u0422\u0440\u0430\u0444\u0444\u0438\u043a", "\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", "\u0412\u044b\u0445\u043e\u0434"};
        // The menu must have exactly these entries, in this order.
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++)
        {
            assertEquals(entries[i], menu.getString(i));
        }

        choose("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");
        assertTrue(dialogText().contains("MailDev"));
        key('#');
        choose("\u0422\u0440\u0430\u0444\u0444\u0438\u043a");
        // The dialog text is also the failure message, so a mismatch shows what was drawn.
        assertTrue(dialogText().contains("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439: 0 \u043a\u0431"), dialogText());
        key('#');

        choose("\u041e\u0431\u0449\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        awaitScreen("settingsForm");
        ChoiceGroup fontSize = field("fontSizeGroup");
        // Changes three settings, so that after the restart each can be told apart from its
        // default.
        fontSize.setSelectedIndex(0, true);
        ((ChoiceGroup) field("extrasGroup")).setSelectedIndex(0, false);
        ((ChoiceGroup) field("headerFieldsGroup")).setSelectedIndex(5, false);
        command("okCommand");
        awaitScreen("mainMenu");

        Main first = midlet;
        // Exit destroys this MIDlet; the bridge then stops reporting it as current.
        choose("\u0412\u044b\u0445\u043e\u0434");
        await(() -> MIDletBridge.getCurrentMIDlet() != first);

        start("file");
        assertTrue(midlet != first);
        assertTrue(((ChoiceGroup) field("fontSizeGroup")).isSelected(0));
        assertTrue(!((ChoiceGroup) field("extrasGroup")).isSelected(0));
        assertTrue(!((ChoiceGroup) field("headerFieldsGroup")).isSelected(5));
        // Choice 4 stays ticked, showing that unticking choice 5 left the others as they were.
        assertTrue(((ChoiceGroup) field("headerFieldsGroup")).isSelected(4));

        // the phone's small font draws the title as 8 px boxes, and the frame right of the
        // title is not drawn over
        choose("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435");
        // Called only to wait until the dialog canvas is shown.
        dialogText();
        DialogCanvas about = (DialogCanvas) current();
        Image image = Image.createImage(about.getWidth(), about.getHeight());
        about.paint(image.getGraphics());
        int[] pixel = new int[1];
        int width = field(about, "width");
        int marginX = field(about, "marginX");
        int marginY = field(about, "marginY");
        // Reads one pixel 8 px left of the right edge of the dialog's area and 1 px below its top.
        image.getRGB(pixel, 0, 1, marginX + width - 8, marginY + 1, 1, 1);
        // The mask drops the alpha byte, so the test passes for any colour but black.
        assertNotEquals(0, pixel[0] & 0xFFFFFF);

        // a pause, say for a call, and the resume keep the screen shown
        key('#');
        choose("\u041e\u0431\u0449\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        awaitScreen("settingsForm");
        Object form = current();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // startApp must not build a new settings form or show another screen.
        assertSame(form, field("settingsForm"));
        assertSame(form, current());
    }
}
