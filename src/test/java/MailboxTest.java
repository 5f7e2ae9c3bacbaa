/*
 * Drives the MIDlet through the mailbox and address-book screens with MidletDriver's helpers,
 * starting it once for the class with record stores given as memory, so both tests share one
 * running MIDlet and whatever it has stored. Each step gives a command or chooses a list entry,
 * then waits for the screen held in a named Main field before acting on it. Assertions read Main's
 * private fields, and the MailStore behind them, by reflection to check both what a form shows and
 * what was saved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Mailboxes and the address book: add (an empty field warns), edit, delete, write to a contact.
 */
public class MailboxTest extends MidletDriver
{
    @BeforeAll
    static void setUp() throws Exception
    {
        // The argument goes to the emulator as its --rms option; StartTest passes file instead, to
        // keep settings over a restart.
        start("memory");
    }

    @Test
    void mailboxesAreAddedEditedAndDeleted()
    {
        // an address book entry edited just before does not turn the first mailbox into an edit
        Display.getDisplay(midlet).setCurrent(field("addressBookList"));
        awaitScreen("addressBookList");
        command("menuCommand");
        choose("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c");
        // fill matches a text field whose label starts with the given text, so only the start of
        // each label is needed.
        fill("\u0418\u043c\u044f", "Ann", "EMail", "ann@localhost");
        command("okCommand");
        awaitScreen("addressBookList");
        command("menuCommand");
        // The edit entry opens identityForm with the selected contact; OK without changes saves
        // it, and this is the edit the comment above refers to.
        choose("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c");
        awaitScreen("identityForm");
        command("okCommand");
        awaitScreen("addressBookList");
        command("menuCommand");
        choose("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c");
        // The delete entry acts on the selected contact; the list shrinks after the command, so
        // the size is polled instead of checked once.
        await(() -> ((List) field("addressBookList")).size() == 0);

        Display.getDisplay(midlet).setCurrent(field("mainMenu"));
        choose("\u041f\u043e\u0447\u0442\u043e\u0432\u044b\u0435 \u044f\u0449\u0438\u043a\u0438");
        awaitScreen("accountForm");
        // TLS and SSL are on the form
        java.util.List<Object> items = new java.util.ArrayList<>();
        Form form = field("accountForm");
        for (int i = 0; i < form.size(); i++)
        {
            items.add(form.get(i));
        }
        assertTrue(items.contains(field("tlsGroup")) && items.contains(field("sslGroup")));
        // OK on the blank mailbox form must give an Alert and leave the form unsaved.
        command("okCommand");
        await(() -> current() instanceof Alert);

        Display.getDisplay(midlet).setCurrent(field("accountForm"));
        // pop3 false ticks choice 1 of incomingProtocolGroup, and ssl true ticks choice 0 of
        // tlsGroup and sslGroup; the assertions below read these same indexes back.
        addMailbox("box", false, true, 10993, 3465, "secret");
        awaitScreen("accountList");
        command("menuCommand");
        choose("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043d\u043e\u0432\u044b\u0439 \u044f\u0449\u0438\u043a");
        addMailbox("plain", true, false, 10110, 3025, "secret");
        // Choosing a mailbox by name leads to a list of actions for it, from which the edit entry
        // reopens accountForm filled from that mailbox.
        choose("box");
        choose("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u044f\u0449\u0438\u043a\u0430");
        awaitScreen("accountForm");
        assertEquals("box", ((TextField) field("accountNameField")).getString());
        assertEquals("10993", ((TextField) field("incomingPortField")).getString());
        assertTrue(((ChoiceGroup) field("incomingProtocolGroup")).isSelected(1));
        assertTrue(((ChoiceGroup) field("tlsGroup")).isSelected(0));
        assertTrue(((ChoiceGroup) field("sslGroup")).isSelected(0));
        // Renames the mailbox and changes its incoming port while keeping the other saved values.
        fill("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", "work", "\u041f\u043e\u0440\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445", "10143");
        command("okCommand");
        awaitScreen("accountList");
        List boxes = field("accountList");
        assertEquals(2, boxes.size());
        // The renamed mailbox keeps its place at index 0 instead of being added again.
        assertEquals("work", boxes.getString(0));
        MailStore store = field("settings");
        // Reloads record 0 from the store, so the port checked is the saved one, not the text
        // still in the form.
        store.loadMailbox(0);
        assertEquals(10143, store.incomingPort);

        // the form shows the stored TLS and SSL, not those of the mailbox edited before
        choose("plain");
        choose("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u044f\u0449\u0438\u043a\u0430");
        awaitScreen("accountForm");
        // plain was added with ssl false, which unticks choice 0 of both groups.
        assertFalse(((ChoiceGroup) field("tlsGroup")).isSelected(0));
        assertFalse(((ChoiceGroup) field("sslGroup")).isSelected(0));
        command("okCommand");

        choose("work");
        choose("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u044f\u0449\u0438\u043a");
        // The store is checked only once the list has shrunk, after the delete has run.
        await(() -> boxes.size() == 1);
        assertEquals(1, store.listMailboxes().length);
    }

    @Test
    void addressBookAddsEditsDeletesAndWritesToAContact()
    {
        // Starts from the main menu set directly, as the other test may have left any screen
        // current.
        Display.getDisplay(midlet).setCurrent(field("mainMenu"));
        choose("\u0410\u0434\u0440\u0435\u0441\u043d\u0430\u044f \u043a\u043d\u0438\u0433\u0430");
        awaitScreen("addressBookList");
        command("menuCommand");
        choose("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c");
        // An empty name must raise an Alert when OK is given.
        fill("\u0418\u043c\u044f", "");
        command("okCommand");
        await(() -> current() instanceof Alert);

        // Returns to the form the Alert covered to fill it in properly.
        Display.getDisplay(midlet).setCurrent(field("identityForm"));
        fill("\u0418\u043c\u044f", "Bob", "EMail", "bob@localhost");
        command("okCommand");
        awaitScreen("addressBookList");
        command("menuCommand");
        choose("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c");
        awaitScreen("identityForm");
        // The edit form is filled from the stored entry, e-mail included.
        assertEquals("bob@localhost", ((TextField) field("addressEmailField")).getString());
        fill("\u0418\u043c\u044f", "Bobby");
        command("okCommand");
        awaitScreen("addressBookList");
        List book = field("addressBookList");
        // The list shows contacts by name, so the rename shows at index 0.
        assertEquals("Bobby", book.getString(0));

        command("menuCommand");
        choose("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0438\u0441\u044c\u043c\u043e");
        awaitScreen("letterForm");
        TextField to = field("toField");
        // Writing from the address book fills the recipient field with the selected contact's
        // address.
        assertEquals("bob@localhost", to.getString());
        // a recipient picked from the book while composing
        ChoiceGroup recipient = field("recipientGroup");
        recipient.setSelectedIndex(0, true);
        // setSelectedIndex does not notify the listener, so the state change is passed to the
        // MIDlet by hand to open the contact list.
        midlet.itemStateChanged(recipient);
        choose("Bobby");
        awaitScreen("letterForm");
        // The picked contact's address is appended after a comma and space to the address already
        // there, which gives the same address twice.
        assertEquals("bob@localhost, bob@localhost", to.getString());
        command("cancelCommand");
        // Cancel on the letter returns to the address book it was opened from.
        awaitScreen("addressBookList");

        command("menuCommand");
        choose("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c");
        await(() -> book.size() == 0);
        assertEquals(0, ((MailStore) field("settings")).listAddresses().length);

        // with nobody to write to, the warning leads back to the address book
        command("menuCommand");
        choose("\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0438\u0441\u044c\u043c\u043e");
        // With the book empty, a dialog canvas is shown instead of the letter form.
        assertEquals("\u041d\u0435\u043a\u043e\u043c\u0443 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c.", dialogText());
        // The '#' key closes the dialog.
        key('#');
        awaitScreen("addressBookList");
    }
}
