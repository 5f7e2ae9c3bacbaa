/*
 * Runs a mobile mail client as a MIDlet: it builds every screen once when first started, then
 * handles every user command in one dispatcher that tells screens apart by object identity and
 * menu entries by their label text. One MailStore object holds both the general options and the
 * fields of whichever mailbox or contact was last loaded by list index, so most actions first load
 * by the selected index and then read or write those fields. Network work runs on
 * ZMailClientThread instances kept in the worker field, each constructor choosing a receive,
 * folder or send job. Folder pages list mail newest first while the store keeps it oldest first,
 * so row r of a folder holding n mails is store index n - r - 1. The static helpers at the end
 * expose private state and methods to any class given a Main.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements CommandListener, ItemStateListener
{

    /**
     * Stays null until initApp has built the screens; startApp tests it to decide whether to build
     * them.
     */
    private List mainMenu;
    private List accountList;
    private List functionsMenu;
    private List addressBookList;
    private List addressBookMenu;
    private List inboxMenu;
    private List outboxMenu;
    private List sentMenu;
    private List letterMenu;
    private Display display;
    /**
     * After initFolderMenu, tabs 0, 1 and 2 are the inbox, outbox and sent pages, and code here
     * reaches them by those numbers; showMessage appends one more tab per opened message.
     */
    private FolderCanvas folderCanvas;
    private SplashScreen splashScreen;
    private DialogCanvas dialog;
    /**
     * Shared record: general options, the mailbox loaded by loadMailbox and the contact loaded by
     * loadAddress all live in its public fields, so each load overwrites what the last one put
     * there.
     */
    private MailStore settings;
    /**
     * Set to the screen of the command being handled at the start of every commandAction call,
     * including its recursive calls, and handed out by getPreviousScreen.
     */
    private Displayable previousScreen = null;
    /**
     * General menu icons; frame 0 for menu rows, 1 for contacts and 2 for mailboxes.
     */
    private SpriteSheet iconCache;
    private SpriteSheet folderIcons;
    private SpriteSheet smileIcons;
    private SmileyReplacer smileyReplacer;
    private ChoiceGroup fontSizeGroup;
    private ChoiceGroup extrasGroup;
    private ChoiceGroup headerFieldsGroup;
    private ChoiceGroup incomingProtocolGroup;
    private ChoiceGroup smtpAuthGroup;
    private ChoiceGroup serverOptionsGroup;
    private ChoiceGroup recipientGroup;
    private ChoiceGroup tlsGroup;
    private ChoiceGroup sslGroup;
    private TextField screenHeightField;
    private TextField accountNameField;
    private TextField userNameField;
    private TextField emailField;
    private TextField incomingHostField;
    private TextField incomingPortField;
    private TextField incomingLoginField;
    private TextField incomingPasswordField;
    private TextField smtpHostField;
    private TextField smtpPortField;
    private TextField smtpLoginField;
    private TextField smtpPasswordField;
    private TextField nameField;
    private TextField addressEmailField;
    private TextField subjectField;
    private TextField toField;
    private TextField bodyField;
    private Form settingsForm;
    private Form accountForm;
    private Form identityForm;
    private Form letterForm;
    private StringItem fromItem;
    private Command backCommand;
    private Command menuCommand;
    private Command okCommand;
    private Command cancelCommand;
    private Command sendOnlyCommand;
    private Command saveCommand;
    private Command saveAndSendCommand;
    private TextBox messageTextBox;
    /**
     * Chooses save-in-place over append when OK is pressed; shared by the account form and the
     * contact form, so each of their entry points sets it before the form is shown.
     */
    private boolean editingAccount;
    /**
     * True while the address book is open to pick a recipient for the letter being written; it
     * changes what select, back and Menu do on the address book list.
     */
    private boolean addressBookPick;
    /**
     * Set when a letter is started from the address book, so cancel or save returns there instead
     * of to the account list; cleared as it is used.
     */
    private boolean replyFromAddressBook;
    /**
     * The most recently started thread; every new receive, browse or send job replaces the
     * reference, and later checks such as isRunning only see the latest one.
     */
    private ZMailClientThread worker;
    /**
     * Public byte counters that this class only reads, for the traffic dialog.
     */
    public int bytesIn;
    public int bytesOut;
    /**
     * Replaced as a whole by setServerMessageIds; its length sets how many deletions the
     * delete-all-from-server action asks for. Starts empty, so that action does nothing before it
     * is set.
     */
    private String[] serverMessageIds = new String[0];

    /**
     * Creates only the helpers that need no settings; screens are built in initApp, once settings
     * have been loaded.
     */
    public Main()
    {
        editingAccount = false;
        addressBookPick = false;
        replyFromAddressBook = false;
        bytesIn = 0;
        bytesOut = 0;
        display = Display.getDisplay(this);
        iconCache = new SpriteSheet();
        folderIcons = new SpriteSheet();
        smileIcons = new SpriteSheet();
        settings = new MailStore();
        splashScreen = new SplashScreen();
        folderCanvas = new FolderCanvas();
    }

    /**
     * Drops every tab and rebuilds the three folder pages, each paired with the command list shown
     * for it and its icon number, which also removes any open message pages.
     */
    private void initFolderMenu()
    {
        folderCanvas.clearTabs();
        folderCanvas.addTab("\u0412\u0445\u043E\u0434\u044F\u0449\u0438\u0435", inboxMenu, 0, folderIcons);
        folderCanvas.addTab("\u0418\u0441\u0445\u043E\u0434\u044F\u0449\u0438\u0435", outboxMenu, 1, folderIcons);
        folderCanvas.addTab("\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043D\u044B\u0435", sentMenu, 2, folderIcons);
    }

    /**
     * Reapplies the current font size and height adjustment to the splash screen and the folder
     * canvas; used at start-up and after the general settings are saved.
     */
    private void showLogo()
    {
        splashScreen.initialize("/images/logo.png", settings.heightAdjust, settings.textSize);
        folderCanvas.show(display, settings.textSize, settings.heightAdjust, folderIcons);
    }

    /**
     * Builds all screens once. Settings are loaded first because the choice groups below take
     * their initial selections from them, and the splash status is updated between sections as
     * each part is built.
     */
    private void initApp()
    {
        settings.loadSettings();
        try
        {
            // The second argument of each load is passed straight to SpriteSheet; an IOException
            // from any load is swallowed, so start-up goes on with whatever sheets were loaded.
            iconCache.load("/images/icons.png", 12);
            folderIcons.load("/images/folders.png", 15);
            smileIcons.load("/images/smiles.png", 16);
        }
        catch (IOException e) { }
        // Both canvases get a back-reference to this MIDlet before the splash screen is put on the
        // display.
        folderCanvas.owner = this;
        splashScreen.owner = this;
        showLogo();
        splashScreen.setStatus("\u0417\u0430\u0433\u0440. \u043D\u0430\u0441\u0442\u0440\u043E\u0435\u043A");
        display.setCurrent(splashScreen);

        // Smileys
        smileyReplacer = new SmileyReplacer(new String[][]{
            {":-)", ":)"},
            {":-(", ":(", ":-((", ":((", ":-(((", ":((("},
            {";-)", ";)", ";-))", ";))"},
            {":-P", ":P", ":-p", ":p", "%)"},
            {"O:-)", "O:)", "o:-)"},
            {":'(", ":\"(", ";-(", ";("},
            {"*KISSED*"},
            {":-*", ":*"},
            {":-[", ":["},
            {">:o", ">:|", ">:O", ">:0", ">:(", "*MAD*"},
            {":-X", ":X", ":-x", ":x"},
            {":-\\", ":-/", ":-|", ":|"},
            {"=-O", "WOW", "wow"},
            {":-D", ":D", ":-))))", ":))))", "*YAHOO*"},
            {":-!", ":!"},
            {"*TIRED*"},
            {"8-)", "8)", "B-)", "B)", "*COOLBOY*"},
            {"[:-}", "[:-)", "[:)"},
            {":-$", ":$"},
            {"@="},
            {"*STOP*"},
            {"*KISSING*"},
            {"]:->", ":->"},
            {"@}->--", "@};-"},
            {"*THUMBS UP*"},
            {"*DRINK*", "*BEER*"},
            {"*IN LOVE*", "*HEART*"},
            {"*JOKINGLY*", ":-))", ":))", ":-)))", ":)))", "=)", "=-)"}
        }, smileIcons);

        // ******** Menus ***********
        backCommand = new Command("\u041D\u0430\u0437\u0430\u0434", Command.BACK, 0);
        // Menu and OK share the OK type; each screen carries only one of them, so commandAction
        // tells them apart by object identity, not by type.
        menuCommand = new Command("\u041C\u0435\u043D\u044E", Command.OK, 0);
        okCommand = new Command("\u0413\u043E\u0442\u043E\u0432\u043E", Command.OK, 0);
        cancelCommand = new Command("\u041E\u0442\u043C\u0435\u043D\u0430", Command.CANCEL, 1);
        // The three letter-form actions share the ITEM type; their priorities 1, 2 and 3 give the
        // order in which the device may list them.
        sendOnlyCommand = new Command("\u0422\u043E\u043B\u044C\u043A\u043E \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C", Command.ITEM, 1);
        saveCommand = new Command("\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C", Command.ITEM, 2);
        saveAndSendCommand = new Command("\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u0438 \u043E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C", Command.ITEM, 3);
        splashScreen.setStatus("\u0417\u0430\u0433\u0440. \u0433\u043B\u0430\u0432\u043D\u043E\u0433\u043E \u043C\u0435\u043D\u044E");

        // Main menu
        mainMenu = new List("InetTools EMail 0.2", List.IMPLICIT);
        // commandAction compares each selected row's label with these exact strings, so a label
        // changed here must also change in the dispatcher.
        mainMenu.append("\u041F\u043E\u0447\u0442\u043E\u0432\u044B\u0435 \u044F\u0449\u0438\u043A\u0438", iconCache.getFrame(0));
        mainMenu.append("\u041E\u0431\u0449\u0438\u0435 \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438", iconCache.getFrame(0));
        mainMenu.append("\u0410\u0434\u0440\u0435\u0441\u043D\u0430\u044F \u043A\u043D\u0438\u0433\u0430", iconCache.getFrame(0));
        mainMenu.append("\u0422\u0440\u0430\u0444\u0444\u0438\u043A", iconCache.getFrame(0));
        mainMenu.append("\u041E \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0435", iconCache.getFrame(0));
        mainMenu.append("\u0412\u044B\u0445\u043E\u0434", iconCache.getFrame(0));
        mainMenu.setCommandListener(this);

        // ********* Menu #1 **********
        splashScreen.setStatus("\u0417\u0430\u0433\u0440. \u043C\u0435\u043D\u044E \u043D\u0430\u0441\u0442\u0440\u043E\u0435\u043A");
        // The selected row is turned into settings.textSize when settingsForm is confirmed; the
        // reverse mapping follows just below.
        fontSizeGroup = new ChoiceGroup("\u0420\u0430\u0437\u043C\u0435\u0440 \u0448\u0440\u0438\u0444\u0442\u0430", Choice.EXCLUSIVE);
        fontSizeGroup.append("\u041C\u0435\u043B\u043A\u0438\u0439 \u0448\u0440\u0438\u0444\u0442 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430", iconCache.getFrame(0));
        fontSizeGroup.append("\u0421\u0440\u0435\u0434\u043D\u0438\u0439 \u0448\u0440\u0438\u0444\u0442 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430", iconCache.getFrame(0));
        fontSizeGroup.append("\u041A\u0440\u0443\u043F\u043D\u044B\u0439 \u0448\u0440\u0438\u0444\u0442 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430", iconCache.getFrame(0));
        // The stored textSize values map to the size options -1, 8, 0 and 16. Any other value
        // falls back to the first option.
        if (settings.textSize == -1) fontSizeGroup.setSelectedIndex(0, true);
        else if (settings.textSize == 8) fontSizeGroup.setSelectedIndex(1, true);
        else if (settings.textSize == 0) fontSizeGroup.setSelectedIndex(2, true);
        else if (settings.textSize == 16) fontSizeGroup.setSelectedIndex(3, true);
        else fontSizeGroup.setSelectedIndex(0, true);
        // One checkbox, index 0, read back into settings.smileys on OK and used by showMessage to
        // choose smiley rendering.
        extrasGroup = new ChoiceGroup("\u0414\u043E\u043F\u043E\u043B\u043D\u0438\u0442\u0435\u043B\u044C\u043D\u043E", Choice.MULTIPLE);
        extrasGroup.append("\u0421\u043C\u0430\u0439\u043B\u0438\u043A\u0438", null);
        // The single smileys checkbox is kept in settings.smileys.
        extrasGroup.setSelectedIndex(0, settings.smileys);
        // Six checkboxes whose indices 0 to 5 match the order used when saving them and in
        // addMessageToList: subject, from, to, date, size, client.
        headerFieldsGroup = new ChoiceGroup("\u041E\u0442\u043E\u0431\u0440\u0430\u0436\u0430\u0435\u043C\u044B\u0435 \u044D\u043B\u0435\u043C\u0435\u043D\u0442\u044B \u0432 \u0437\u0430\u0433\u043E\u043B\u043E\u0432\u043A\u0430\u0445 \u043F\u0438\u0441\u0435\u043C: ", Choice.MULTIPLE);
        headerFieldsGroup.append("\u0422\u0435\u043C\u0430", iconCache.getFrame(0));
        headerFieldsGroup.append("\u041E\u0442", iconCache.getFrame(0));
        headerFieldsGroup.append("\u0414\u043B\u044F", iconCache.getFrame(0));
        headerFieldsGroup.append("\u0414\u0430\u0442\u0430", iconCache.getFrame(0));
        headerFieldsGroup.append("\u0420\u0430\u0437\u043C\u0435\u0440", iconCache.getFrame(0));
        headerFieldsGroup.append("\u041A\u043B\u0438\u0435\u043D\u0442", iconCache.getFrame(0));
        headerFieldsGroup.setSelectedIndex(0, settings.showSubject);
        headerFieldsGroup.setSelectedIndex(1, settings.showFrom);
        headerFieldsGroup.setSelectedIndex(2, settings.showTo);
        headerFieldsGroup.setSelectedIndex(3, settings.showDate);
        headerFieldsGroup.setSelectedIndex(4, settings.showSize);
        headerFieldsGroup.setSelectedIndex(5, settings.showMailer);
        // Limited to 2 numeric characters; its text is parsed into settings.heightAdjust on OK.
        screenHeightField = new TextField("\u0423\u0432\u0435\u043B\u0438\u0447\u0438\u0442\u044C \u0432\u044B\u0441\u043E\u0442\u0443 \u044D\u043A\u0440\u0430\u043D\u0430 \u043D\u0430:", new Integer(settings.heightAdjust).toString(), 2, TextField.NUMERIC);
        // Back leaves without saving; OK saves and rebuilds the logo and folder canvas.
        settingsForm = new Form("\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438");
        settingsForm.append(fontSizeGroup);
        settingsForm.append(extrasGroup);
        settingsForm.append(headerFieldsGroup);
        settingsForm.append(screenHeightField);
        settingsForm.addCommand(backCommand);
        settingsForm.addCommand(okCommand);
        settingsForm.setCommandListener(this);

        // ******** Menu #2 *********
        splashScreen.setStatus("\u0417\u0430\u0433\u0440. \u043C\u0435\u043D\u044E \u043F\u0430\u043F\u043E\u043A");
        // Given to folder tab 0 by initFolderMenu; its labels are matched in the inbox branch of
        // commandAction.
        inboxMenu = new List("\u0412\u0445\u043E\u0434\u044F\u0449\u0438\u0435", List.IMPLICIT);
        inboxMenu.append("\u041E\u0442\u0432\u0435\u0442\u0438\u0442\u044C", iconCache.getFrame(0));
        inboxMenu.append("\u0426\u0438\u0442\u0438\u0440\u043E\u0432\u0430\u0442\u044C", iconCache.getFrame(0));
        inboxMenu.append("\u041F\u0435\u0440\u0435\u0441\u043B\u0430\u0442\u044C", iconCache.getFrame(0));
        inboxMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", iconCache.getFrame(0));
        inboxMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0441 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430", iconCache.getFrame(0));
        inboxMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", iconCache.getFrame(0));
        inboxMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435 \u0441 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430", iconCache.getFrame(0));
        inboxMenu.append("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E", iconCache.getFrame(0));
        inboxMenu.append("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E", iconCache.getFrame(0));
        inboxMenu.addCommand(backCommand);
        inboxMenu.setCommandListener(this);
        // Given to folder tab 1; the send actions move mail from this folder into Sent.
        outboxMenu = new List("\u0418\u0441\u0445\u043E\u0434\u044F\u0449\u0438\u0435", List.IMPLICIT);
        outboxMenu.append("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C", iconCache.getFrame(0));
        outboxMenu.append("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C \u0432\u0441\u0435", iconCache.getFrame(0));
        outboxMenu.append("\u041D\u0430\u043F\u0438\u0441\u0430\u0442\u044C \u043F\u0438\u0441\u044C\u043C\u043E", iconCache.getFrame(0));
        outboxMenu.append("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C", iconCache.getFrame(0));
        outboxMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C", iconCache.getFrame(0));
        outboxMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435", iconCache.getFrame(0));
        outboxMenu.append("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E", iconCache.getFrame(0));
        outboxMenu.append("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E", iconCache.getFrame(0));
        outboxMenu.addCommand(backCommand);
        outboxMenu.setCommandListener(this);
        // Given to folder tab 2; its resend actions leave the stored mail where it is.
        sentMenu = new List("\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043D\u044B\u0435", List.IMPLICIT);
        sentMenu.append("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C \u043F\u043E\u0432\u0442\u043E\u0440\u043D\u043E", iconCache.getFrame(0));
        sentMenu.append("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C \u0432\u0441\u0435 \u043F\u043E\u0432\u0442\u043E\u0440\u043D\u043E", iconCache.getFrame(0));
        sentMenu.append("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C", iconCache.getFrame(0));
        sentMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C", iconCache.getFrame(0));
        sentMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435", iconCache.getFrame(0));
        sentMenu.append("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E", iconCache.getFrame(0));
        sentMenu.append("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E", iconCache.getFrame(0));
        sentMenu.addCommand(backCommand);
        sentMenu.setCommandListener(this);

        // ******** Menu #3 *********
        letterMenu = new List("\u041F\u0438\u0441\u044C\u043C\u043E", List.IMPLICIT);
        // Serves as the command list of every message page added by showMessage, so its actions
        // apply to the selected tab.
        letterMenu.append("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E", iconCache.getFrame(0));
        letterMenu.append("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E", iconCache.getFrame(0));
        letterMenu.append("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0442\u0440\u0430\u043D\u0438\u0446\u0443", iconCache.getFrame(0));
        letterMenu.addCommand(backCommand);
        letterMenu.setCommandListener(this);

        splashScreen.setStatus("\u0417\u0430\u0433\u0440. \u044F\u0449\u0438\u043A\u043E\u0432");
        // Row i of accountList is mailbox i in the store, which lets loadMailbox, saveMailbox and
        // deleteMailbox take accountList.getSelectedIndex() directly.
        String[] mailboxList = settings.listMailboxes();
        accountList = new List("\u041F\u043E\u0447\u0442\u043E\u0432\u044B\u0435 \u044F\u0449\u0438\u043A\u0438", List.IMPLICIT);
        for (int i = 0; i < mailboxList.length; i++)
        {
            accountList.append(mailboxList[i], iconCache.getFrame(2));
        }
        // Both the Menu command and selecting a row open functionsMenu for the highlighted
        // mailbox.
        accountList.addCommand(menuCommand);
        accountList.addCommand(backCommand);
        accountList.setCommandListener(this);

        // ****** Account settings menu *****
        incomingProtocolGroup = new ChoiceGroup("\u041F\u0440\u043E\u0442\u043E\u043A\u043E\u043B \u0432\u0445\u043E\u0434\u044F\u0449\u0435\u0439 \u043F\u043E\u0447\u0442\u044B", Choice.EXCLUSIVE);
        // Row 0 (POP3) is stored as settings.pop3 = true and row 1 (IMAP) as false.
        incomingProtocolGroup.append("POP3", null);
        incomingProtocolGroup.append("IMAP", null);
        // The protocol group uses the same settings.pop3 mapping as the account form: true selects
        // the first option.
        if (settings.pop3) incomingProtocolGroup.setSelectedIndex(0, true);
        else incomingProtocolGroup.setSelectedIndex(1, true);
        // Three options held in two stored flags; the decoding is right below, the encoding in the
        // OK branch for accountForm.
        smtpAuthGroup = new ChoiceGroup("SMTP \u0430\u0443\u0442\u0435\u043D\u0442\u0438\u0444\u0438\u043A\u0430\u0446\u0438\u044F", Choice.EXCLUSIVE);
        smtpAuthGroup.append("SMTP \u0431\u0435\u0437 \u0430\u0443\u0442\u0435\u043D\u0442\u0438\u0444\u0438\u043A\u0430\u0446\u0438\u0438", null);
        smtpAuthGroup.append("SMTP \u0430\u0443\u0442\u0435\u043D\u0442\u0438\u0444\u0438\u043A\u0430\u0446\u0438\u044F \u0441 \u043F\u0430\u0440\u0430\u043C\u0435\u0442\u0440\u0430\u043C\u0438 \u0432\u0445\u043E\u0434\u044F\u0449\u0435\u0439 \u043F\u043E\u0447\u0442\u044B", null);
        smtpAuthGroup.append("SMTP \u0430\u0443\u0442\u0435\u043D\u0442\u0438\u0444\u0438\u043A\u0430\u0446\u0438\u044F \u0441 \u043F\u0440\u0438\u0432\u0435\u0434\u0435\u043D\u043D\u044B\u043C\u0438 \u043D\u0438\u0436\u0435 \u043F\u0430\u0440\u0430\u043C\u0435\u0442\u0440\u0430\u043C\u0438:", null);
        // smtpOwnAuth is checked before smtpIncomingAuth, matching the two-flag encoding written
        // when the account form is saved.
        if (settings.smtpOwnAuth) smtpAuthGroup.setSelectedIndex(2, true);
        else if (settings.smtpIncomingAuth) smtpAuthGroup.setSelectedIndex(1, true);
        else smtpAuthGroup.setSelectedIndex(0, true);
        // Rows 0, 1 and 2 map to settings.deleteFromServer, keepInPhone and antispam, both when
        // filled and when saved.
        serverOptionsGroup = new ChoiceGroup("\u0414\u043E\u043F\u043E\u043B\u043D\u0438\u0442\u0435\u043B\u044C\u043D\u043E", Choice.MULTIPLE);
        serverOptionsGroup.append("\u0423\u0434\u0430\u043B\u044F\u0442\u044C \u043F\u0438\u0441\u044C\u043C\u0430 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", null);
        serverOptionsGroup.append("\u0421\u043E\u0445\u0440\u0430\u043D\u044F\u0442\u044C \u0432\u0445\u043E\u0434\u044F\u0449\u0438\u0435 \u043F\u0438\u0441\u044C\u043C\u0430 \u0432 \u043F\u0430\u043C\u044F\u0442\u0438 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430", null);
        serverOptionsGroup.append("\u0410\u043D\u0442\u0438\u0441\u043F\u0430\u043C", null);
        serverOptionsGroup.setSelectedIndex(0, settings.deleteFromServer);
        serverOptionsGroup.setSelectedIndex(1, settings.keepInPhone);
        serverOptionsGroup.setSelectedIndex(2, settings.antispam);
        // Text fields are capped at 100 characters; ports at 5 numeric characters, enough for any
        // port number up to 65535.
        accountNameField = new TextField("\u041D\u0430\u0437\u0432\u0430\u043D\u0438\u0435 \u044F\u0449\u0438\u043A\u0430: ", "", 100, TextField.ANY);
        userNameField = new TextField("\u0418\u043C\u044F \u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044F: ", "", 100, TextField.ANY);
        emailField = new TextField("EMail \u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044F: ", "", 100, TextField.EMAILADDR);
        incomingHostField = new TextField("\u0410\u0434\u0440\u0435\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445\u043E\u0434\u044F\u0449\u0435\u0439 \u043F\u043E\u0447\u0442\u044B: ", "", 100, TextField.EMAILADDR);
        // Defaults to 110, the standard POP3 port; clearAccountForm restores this default.
        incomingPortField = new TextField("\u041F\u043E\u0440\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445\u043E\u0434\u044F\u0449\u0435\u0439 \u043F\u043E\u0447\u0442\u044B: ", "110", 5, TextField.NUMERIC);
        incomingLoginField = new TextField("\u041B\u043E\u0433\u0438\u043D \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445\u043E\u0434\u044F\u0449\u0435\u0439 \u043F\u043E\u0447\u0442\u044B: ", "", 100, TextField.ANY);
        incomingPasswordField = new TextField("\u041F\u0430\u0440\u043E\u043B\u044C \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0432\u0445\u043E\u0434\u044F\u0449\u0435\u0439 \u043F\u043E\u0447\u0442\u044B: ", "", 100, TextField.PASSWORD);
        smtpHostField = new TextField("\u0410\u0434\u0440\u0435\u0441 SMTP \u0441\u0435\u0440\u0432\u0435\u0440\u0430: ", "", 100, TextField.ANY);
        // Defaults to 25, the standard SMTP port.
        smtpPortField = new TextField("\u041F\u043E\u0440\u0442 SMTP \u0441\u0435\u0440\u0432\u0435\u0440\u0430:", "25", 5, TextField.NUMERIC);
        smtpLoginField = new TextField("\u041B\u043E\u0433\u0438\u043D SMTP \u0441\u0435\u0440\u0432\u0435\u0440\u0430: ", "", 100, TextField.ANY);
        smtpPasswordField = new TextField("\u041F\u0430\u0440\u043E\u043B\u044C SMTP \u0441\u0435\u0440\u0432\u0435\u0440\u0430: ", "", 100, TextField.PASSWORD);        
        // Each security option is a one-row MULTIPLE group, so it acts as a single checkbox read
        // with isSelected(0); TLS goes with the incoming connection, SSL with sending.
        tlsGroup = new ChoiceGroup("\u0417\u0430\u0449\u0438\u0449\u0435\u043D\u043D\u043E\u0435 \u0441\u043E\u0435\u0434\u0438\u043D\u0435\u043D\u0438\u0435", Choice.MULTIPLE);
        tlsGroup.append("TLS", null);
        sslGroup = new ChoiceGroup("\u0417\u0430\u0449\u0438\u0449\u0435\u043D\u043D\u043E\u0435 \u0441\u043E\u0435\u0434\u0438\u043D\u0435\u043D\u0438\u0435", Choice.MULTIPLE);
        sslGroup.append("SSL", null);
        // Field order runs identity, incoming server, SMTP server, extra options; the OK handler
        // reads items by field reference, so order affects only the display.
        accountForm = new Form("\u0421\u0432\u043E\u0439\u0441\u0442\u0432\u0430 \u044F\u0449\u0438\u043A\u0430");        
        accountForm.append(accountNameField);
        accountForm.append(userNameField);
        accountForm.append(emailField);
        accountForm.append(incomingProtocolGroup);
        accountForm.append(incomingHostField);
        accountForm.append(incomingPortField);
        accountForm.append(incomingLoginField);
        accountForm.append(incomingPasswordField);
        accountForm.append(tlsGroup);
        accountForm.append(smtpHostField);
        accountForm.append(smtpPortField);
        accountForm.append(smtpAuthGroup);
        accountForm.append(smtpLoginField);
        accountForm.append(smtpPasswordField);
        accountForm.append(sslGroup);
        accountForm.append(serverOptionsGroup);
        // OK validates and stores; Cancel returns to the account list without saving.
        accountForm.addCommand(okCommand);
        accountForm.addCommand(cancelCommand);
        accountForm.setCommandListener(this);
        
        // Per-mailbox actions; all act on the mailbox highlighted in accountList.
        functionsMenu = new List("\u0424\u0443\u043D\u043A\u0446\u0438\u0438", List.IMPLICIT);
        functionsMenu.append("\u041F\u0440\u043E\u0432\u0435\u0440\u0438\u0442\u044C \u043F\u043E\u0447\u0442\u0443", iconCache.getFrame(0));
        functionsMenu.append("\u041D\u0430\u043F\u0438\u0441\u0430\u0442\u044C \u043F\u0438\u0441\u044C\u043C\u043E", iconCache.getFrame(0));
        functionsMenu.append("\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440\u0435\u0442\u044C \u043F\u0430\u043F\u043A\u0438", iconCache.getFrame(0));
        functionsMenu.append("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u043D\u043E\u0432\u044B\u0439 \u044F\u0449\u0438\u043A", iconCache.getFrame(0));
        functionsMenu.append("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438 \u044F\u0449\u0438\u043A\u0430", iconCache.getFrame(0));
        functionsMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u044F\u0449\u0438\u043A", iconCache.getFrame(0));
        functionsMenu.addCommand(backCommand);
        functionsMenu.setCommandListener(this);

        splashScreen.setStatus("\u0417\u0430\u0433\u0440. \u0430\u0434\u0440\u0435\u0441\u043D\u043E\u0439 \u043A\u043D\u0438\u0433\u0438");
        // Row i of addressBookList is contact i in the store, used by loadAddress, saveAddress and
        // deleteAddress.
        String[] addressBookRecords = settings.listAddresses();
        addressBookList = new List("\u0410\u0434\u0440\u0435\u0441\u043D\u0430\u044F \u043A\u043D\u0438\u0433\u0430", List.IMPLICIT);
        for (int i = 0; i < addressBookRecords.length; i++)
        {
            addressBookList.append(addressBookRecords[i], iconCache.getFrame(1));
        }
        addressBookList.addCommand(menuCommand);
        addressBookList.addCommand(backCommand);
        addressBookList.setCommandListener(this);
        // Opened only by the Menu command while no recipient is being picked.
        addressBookMenu = new List("\u0424\u0443\u043D\u043A\u0446\u0438\u0438", List.IMPLICIT);
        addressBookMenu.append("\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u043F\u0438\u0441\u044C\u043C\u043E", iconCache.getFrame(0));
        addressBookMenu.append("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u0437\u0430\u043F\u0438\u0441\u044C", iconCache.getFrame(0));
        addressBookMenu.append("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C \u0437\u0430\u043F\u0438\u0441\u044C", iconCache.getFrame(0));
        addressBookMenu.append("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0437\u0430\u043F\u0438\u0441\u044C", iconCache.getFrame(0));
        addressBookMenu.addCommand(backCommand);
        addressBookMenu.setCommandListener(this);
        // Name and address of one contact; identityForm is reused for both adding and editing,
        // told apart by editingAccount.
        nameField = new TextField("\u0418\u043C\u044F: ", "", 100, TextField.ANY);
        addressEmailField = new TextField("EMail: ", "", 100, TextField.EMAILADDR);
        // OK validates and stores the contact; Back returns to the list without saving.
        identityForm = new Form("\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438");
        identityForm.append(nameField);
        identityForm.append(addressEmailField);
        identityForm.addCommand(okCommand);
        identityForm.addCommand(backCommand);
        identityForm.setCommandListener(this);

        // **** Letter menu ****
        fromItem = new StringItem("\u041E\u0442: ", "");
        // Holds the subject as typed; it is encoded only when a message is built from the form.
        subjectField = new TextField("\u0422\u0435\u043C\u0430: ", "", 100, TextField.ANY);
        // Has no label of its own, since recipientGroup above it serves as its heading; recipients
        // picked from the address book are joined here with ", ".
        toField = new TextField("", "", 1000, TextField.EMAILADDR);
        // The body may hold up to 10000 characters; it is encoded and wrapped into lines when the
        // message is built.
        bodyField = new TextField("\u0422\u0435\u043A\u0441\u0442 \u0441\u043E\u043E\u0431\u0449\u0435\u043D\u0438\u044F: ", "", 10000, TextField.ANY);
        // Row 1 stays selected at rest; choosing row 0 opens the address book through
        // itemStateChanged, which then selects row 1 again.
        recipientGroup = new ChoiceGroup("\u041A\u043E\u043C\u0443: ", Choice.EXCLUSIVE);
        recipientGroup.append("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u0438\u0437 \u0430\u0434\u0440\u0435\u0441\u043D\u043E\u0439 \u043A\u043D\u0438\u0433\u0438", null);
        recipientGroup.append("\u0418\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u044C \u0434\u0430\u043D\u043D\u044B\u0435, \u0432\u0432\u0435\u0434\u0435\u043D\u043D\u044B\u0435 \u043D\u0438\u0436\u0435: ", null);
        recipientGroup.setSelectedIndex(1, true);
        // The item listener is what reacts to recipientGroup changes; commands are routed through
        // commandAction like every other screen.
        letterForm = new Form("\u041F\u0438\u0441\u044C\u043C\u043E");
        letterForm.append(fromItem);
        letterForm.append(subjectField);
        letterForm.append(recipientGroup);
        letterForm.append(toField);
        letterForm.append(bodyField);
        // Save stores to the outbox, the send-only command sends without storing, and
        // save-and-send stores to Sent and then sends.
        letterForm.addCommand(saveCommand);
        letterForm.addCommand(sendOnlyCommand);
        letterForm.addCommand(saveAndSendCommand);
        letterForm.addCommand(cancelCommand);
        letterForm.setCommandListener(this);
        letterForm.setItemStateListener(this);

        // Command TextBox
        messageTextBox = new TextBox(null, null, 1000, TextField.EMAILADDR);
        // OK and Cancel on this box reach commandAction, which has no branch for this screen.
        messageTextBox.addCommand(okCommand);
        messageTextBox.addCommand(cancelCommand);
        messageTextBox.setCommandListener(this);

        // Enter the main menu
        display.setCurrent(mainMenu);
    }

    public final void startApp() throws MIDletStateChangeException
    {
        // startApp runs again when the MIDlet resumes from a pause; the screens built the first
        // time are kept, and the one shown stays.
        if (mainMenu == null) initApp();
    }

    /**
     * Nothing is stopped or saved on pause; a running worker is left as it is.
     */
    public final void pauseApp()
    {
    }

    /**
     * When a job is still running, the mailbox record is saved with its timestamp zeroed first;
     * then any worker is told to disconnect whether or not it is running.
     */
    public final void destroyApp(final boolean unconditional) throws MIDletStateChangeException
    {
        if (worker != null && worker.isRunning())
        {
            // Every saveMailbox call in this class outside the account form zeroes
            // settings.timestamp just before it.
            settings.timestamp = 0;
            settings.saveMailbox(accountList.getSelectedIndex());
        }
        if (worker != null) worker.disconnect();
    }

    /**
     * Rebuilds the list from the store so row numbers match store indices again after an add, edit
     * or delete; deleting row 0 size times empties the list whatever it held.
     */
    private void refreshAccounts()
    {
        int size = accountList.size();
        for (int i = 0; i < size; i++)
        {
            accountList.delete(0);
        }
        String[] mailboxList = settings.listMailboxes();
        for (int i = 0; i < mailboxList.length; i++)
        {
            accountList.append(mailboxList[i], iconCache.getFrame(2));
        }
    }

    /**
     * Same rebuild as refreshAccounts for the contact list, keeping rows aligned with contact
     * indices.
     */
    private void refreshAddressBook()
    {
        int size = addressBookList.size();
        for (int i = 0; i < size; i++)
        {
            addressBookList.delete(0);
        }
        String[] addressBookRecords = settings.listAddresses();
        for (int i = 0; i < addressBookRecords.length; i++)
        {
            addressBookList.append(addressBookRecords[i], iconCache.getFrame(1));
        }
    }

    /**
     * Reloads the selected mailbox so the From line names that account, then empties the form and
     * selects the typed-recipient option. Because it overwrites the mailbox fields in settings,
     * callers that need a contact load it afterwards.
     */
    private void resetComposeForm()
    {
        settings.loadMailbox(accountList.getSelectedIndex());
        fromItem.setText(settings.userName + " <" + settings.email + ">");
        toField.setString("");
        subjectField.setString("");
        bodyField.setString("");
        recipientGroup.setSelectedIndex(1, true);
    }

    /**
     * Fills the letter form from a stored message for editing. To is shown as stored, the subject
     * decoded, and each body line decoded with the charset and encoding that MimePart reads from
     * the message, each line ending in "\n".
     */
    private void fillFromMessage(final MailMessage msg)
    {
        settings.loadMailbox(accountList.getSelectedIndex());
        fromItem.setText(settings.userName + " <" + settings.email + ">");
        toField.setString(msg.getHeader("To"));
        // The letter was stored encoded, as it is sent: the form shows it decoded, as typed.
        subjectField.setString(MimeCodec.decodeText(msg.getHeader("Subject")));
        int lc = msg.getLineCount();
        String text = "";
        MimePart mp = new MimePart(msg);
        for (int i = 0; i < lc; i++)
        {
            text += MimeCodec.decodeText(msg.getLine(i), mp.charset, mp.encoding) + "\n";
        }
        bodyField.setString(text);
        recipientGroup.setSelectedIndex(1, true);
    }

    /**
     * Empties the account form for a new mailbox and restores the default ports 110 and 25; the
     * protocol choice is left as it was.
     */
    private void clearAccountForm()
    {
        accountNameField.setString("");
        userNameField.setString("");
        emailField.setString("");
        incomingHostField.setString("");
        incomingPortField.setString("110");
        incomingLoginField.setString("");
        incomingPasswordField.setString("");
        smtpHostField.setString("");
        smtpPortField.setString("25");
        smtpLoginField.setString("");
        smtpPasswordField.setString("");
        tlsGroup.setSelectedIndex(0, false);
        sslGroup.setSelectedIndex(0, false);
        smtpAuthGroup.setSelectedIndex(0, true);
        serverOptionsGroup.setSelectedIndex(0, false);
    }

    /**
     * Single handler for every command of every screen here: it branches first on the command,
     * then on the screen object, then on the selected row's label. It also calls itself for
     * select-as-menu and for save-and-send.
     */
    public final void commandAction(final Command cmd, final Displayable screen)
    {
        previousScreen = screen;
        // Store ids of the three folders of the highlighted mailbox, built as prefix plus account
        // name; an account named home gives inbox-home, outbox-home and sent-home. They stay empty
        // strings while no mailbox exists.
        String outbox = "";
        String inbox = "";
        String sent = "";
        if (accountList.size() > 0)
        {
            outbox = "outbox-" + accountList.getString(accountList.getSelectedIndex());
            inbox = "inbox-" + accountList.getString(accountList.getSelectedIndex());
            sent = "sent-" + accountList.getString(accountList.getSelectedIndex());
        }

        if (cmd == List.SELECT_COMMAND)
        {
            // ********* Main menu ***********
            if (screen == mainMenu)
            {
                // Rows are identified by label text, so the order of rows in mainMenu does not
                // matter here.
                String selected = mainMenu.getString(mainMenu.getSelectedIndex());
                if (selected.equals("\u041F\u043E\u0447\u0442\u043E\u0432\u044B\u0435 \u044F\u0449\u0438\u043A\u0438"))
                {
                    // Show account list menu
                    if (settings.listMailboxes().length == 0)
                    {
                        // Add new account
                        editingAccount = false;
                        // With no mailbox stored yet, the first visit goes straight to the account
                        // form in add mode instead of showing an empty list.
                        display.setCurrent(accountForm);
                    } else display.setCurrent(accountList);
                } else
                if (selected.equals("\u041E\u0431\u0449\u0438\u0435 \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438"))
                {
                    display.setCurrent(settingsForm);
                } else
                if (selected.equals("\u0410\u0434\u0440\u0435\u0441\u043D\u0430\u044F \u043A\u043D\u0438\u0433\u0430"))
                {
                    display.setCurrent(addressBookList);
                } else
                if (selected.equals("\u0422\u0440\u0430\u0444\u0444\u0438\u043A"))
                {
                    // Each figure goes through StringUtils.formatKb, the total being formatted
                    // from the raw sum bytesIn + bytesOut.
                    String trafficText = "\u0412\u0445\u043E\u0434\u044F\u0449\u0438\u0439: " + StringUtils.formatKb(bytesIn) + " \u043A\u0431" +
                                    "\n\u0418\u0441\u0445\u043E\u0434\u044F\u0449\u0438\u0439: " + StringUtils.formatKb(bytesOut) + " \u043A\u0431" +
                                    "\n\u0412\u0441\u0435\u0433\u043E: " + StringUtils.formatKb(bytesIn + bytesOut) + " \u043A\u0431";
                    // A new DialogCanvas is built for each dialog and kept in the dialog field,
                    // which setDialog and getDialog also reach; mainMenu is the screen handed to
                    // it here.
                    dialog = new DialogCanvas(display, mainMenu, "\u0422\u0440\u0430\u0444\u0444\u0438\u043A", trafficText, settings.textSize, settings.heightAdjust);
                    dialog.show();
                } else
                if (selected.equals("\u041E \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0435"))
                {
                    dialog = new DialogCanvas(display, mainMenu, "\u041E \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0435",
                        "\u042D\u0442\u0430 \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0430 \u043F\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043B\u044F\u0435\u0442 \u0441\u043E\u0431\u043E\u0439 \u043C\u043E\u0431\u0438\u043B\u044C\u043D\u044B\u0439 E-mail \u043A\u043B\u0438\u0435\u043D\u0442(\u0434\u043B\u044F \u0442\u0430\u043D\u043A\u0438\u0441\u0442\u043E\u0432: E-mail - \u044D\u0442\u043E \u044D\u043B\u0435\u043A\u0442\u0440\u043E\u043D\u043D\u0430\u044F \u043F\u043E\u0447\u0442\u0430).\n\u041F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0430 \u043F\u0440\u043E\u0441\u0442\u0430 \u0438 \u0443\u0434\u043E\u0431\u043D\u0430 \u0432 \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u043D\u0438\u0438.\n C \u0443\u0432\u0430\u0436\u0435\u043D\u0438\u0435\u043C, MailDev.",
                        settings.textSize, settings.heightAdjust);
                    dialog.show();
                } else
                if (selected.equals("\u0412\u044B\u0445\u043E\u0434"))
                {
                    // destroyApp is called directly so the running job's mailbox is saved and the
                    // worker disconnected before notifyDestroyed; its declared exception is
                    // ignored.
                    try
                    {
                        destroyApp(true);
                    }
                    catch (MIDletStateChangeException e)
                    {
                    }
                    notifyDestroyed();
                }
            } else
            // *********** Account list ***********
            if (screen == accountList)
            {
                // Selecting a mailbox behaves like its Menu command; the recursive call also sets
                // previousScreen to accountList again.
                commandAction(menuCommand, accountList);
            } else
            // ******** Account commands list *********
            if (screen == functionsMenu)
            {
                // Labels are matched against the six rows of functionsMenu appended in initApp.
                String selected = functionsMenu.getString(functionsMenu.getSelectedIndex());
                if (selected.equals("\u041F\u0440\u043E\u0432\u0435\u0440\u0438\u0442\u044C \u043F\u043E\u0447\u0442\u0443"))
                {
                    // Connect and receive mail
                    mainMenu.addCommand(backCommand);
                    // The Back command just added to mainMenu lets the user go from the main menu
                    // back to the folder canvas while a session is open; closing the session
                    // removes it. The canvas is shown before the worker starts.
                    display.setCurrent(folderCanvas);
                    // The mailbox must be loaded before its host, port, login, password and TLS
                    // flag are read for the worker.
                    settings.loadMailbox(accountList.getSelectedIndex());
                    // The two branches differ only in the boolean argument, which carries the
                    // protocol choice stored in settings.pop3.
                    if (settings.pop3)
                        {
                            // The second argument carries settings.pop3, true for POP3 and false
                            // for IMAP; the TLS checkbox goes to the incoming connection.
                            worker = new ZMailClientThread(this, true,
                                          settings.incomingHost,
                                          settings.incomingPort,
                                          settings.incomingLogin,
                                          settings.incomingPassword,
                                          settings.tls);
                            worker.start();
                        }
                    else
                        {
                            worker = new ZMailClientThread(this, false,
                                          settings.incomingHost,
                                          settings.incomingPort,
                                          settings.incomingLogin,
                                          settings.incomingPassword,
                                          settings.tls);
                            worker.start();
                        }
                } else
                if (selected.equals("\u041D\u0430\u043F\u0438\u0441\u0430\u0442\u044C \u043F\u0438\u0441\u044C\u043C\u043E"))
                {
                    // The form is reset from the highlighted mailbox before it is shown, so its
                    // From line is that account.
                    resetComposeForm();
                    display.setCurrent(letterForm);
                } else
                if (selected.equals("\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440\u0435\u0442\u044C \u043F\u0430\u043F\u043A\u0438"))
                {
                    // This constructor gets no server settings, only the MIDlet.
                    worker = new ZMailClientThread(this);
                    worker.start();
                } else
                if (selected.equals("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u043D\u043E\u0432\u044B\u0439 \u044F\u0449\u0438\u043A"))
                {
                    // Add mode: the OK handler will append a new mailbox instead of saving over
                    // the selected one.
                    editingAccount = false;
                    this.clearAccountForm();
                    display.setCurrent(accountForm);
                } else
                if (selected.equals("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438 \u044F\u0449\u0438\u043A\u0430"))
                {
                    // The form is filled only when a mailbox exists; otherwise it opens with
                    // whatever it held before.
                    if (accountList.size() > 0)
                    {
                        editingAccount = true;
                        // Loads the highlighted mailbox so every field below shows its stored
                        // value; the choice groups use the same mappings as in initApp.
                        settings.loadMailbox(accountList.getSelectedIndex());
                        accountNameField.setString(settings.accountName);
                        userNameField.setString(settings.userName);
                        emailField.setString(settings.email);
                        incomingHostField.setString(settings.incomingHost);
                        incomingPortField.setString(new Integer(settings.incomingPort).toString());
                        incomingLoginField.setString(settings.incomingLogin);
                        incomingPasswordField.setString(settings.incomingPassword);
                        smtpHostField.setString(settings.smtpHost);
                        smtpPortField.setString(new Integer(settings.smtpPort).toString());
                        smtpLoginField.setString(settings.smtpLogin);
                        smtpPasswordField.setString(settings.smtpPassword);
                        if (settings.pop3) incomingProtocolGroup.setSelectedIndex(0, true);
                        else incomingProtocolGroup.setSelectedIndex(1, true);
                        if (settings.smtpOwnAuth) smtpAuthGroup.setSelectedIndex(2, true);
                        else if (settings.smtpIncomingAuth) smtpAuthGroup.setSelectedIndex(1, true);
                        else smtpAuthGroup.setSelectedIndex(0, true);
                        tlsGroup.setSelectedIndex(0, settings.tls);
                        sslGroup.setSelectedIndex(0, settings.ssl);
                        serverOptionsGroup.setSelectedIndex(0, settings.deleteFromServer);
                        serverOptionsGroup.setSelectedIndex(1, settings.keepInPhone);
                        serverOptionsGroup.setSelectedIndex(2, settings.antispam);
                    }
                    display.setCurrent(accountForm);
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u044F\u0449\u0438\u043A"))
                {
                    if (accountList.size() > 0)
                    {
                        // Deleting shifts the following mailboxes down one index, so the list is
                        // rebuilt from the store at once to keep rows and indices aligned.
                        settings.deleteMailbox(accountList.getSelectedIndex());
                        refreshAccounts();
                    }
                    display.setCurrent(accountList);
                }
            } else
            // ********* Address book **********
            if (screen == addressBookList)
            {
                // In pick mode a selected contact's address is appended: an empty To becomes the
                // address, otherwise ", address" is added, so a@x then b@y gives a@x, b@y.
                if (addressBookPick)
                {
                    addressBookPick = false;
                    settings.loadAddress(addressBookList.getSelectedIndex());
                    if (toField.getString().equals("")) toField.setString(settings.contactAddress);
                    else toField.setString(toField.getString() + ", " + settings.contactAddress);
                    // Picking ends the pick mode and returns to the letter being written.
                    display.setCurrent(letterForm);
                } else commandAction(menuCommand, addressBookList);
            } else
            // ********* Adress book functions *********
            if (screen == addressBookMenu)
            {
                String selected = addressBookMenu.getString(addressBookMenu.getSelectedIndex());
                if (selected.equals("\u041E\u0442\u043F\u0440\u0430\u0432\u0438\u0442\u044C \u043F\u0438\u0441\u044C\u043C\u043E"))
                {
                    // With no contacts, a dialog is shown instead of an empty letter.
                    if (addressBookList.size() > 0)
                    {
                        // resetComposeForm runs before loadAddress because it reloads the mailbox
                        // into settings; the contact is loaded afterwards so its address is the
                        // one copied into To.
                        replyFromAddressBook = true;
                        resetComposeForm();
                        settings.loadAddress(addressBookList.getSelectedIndex());
                        toField.setString(settings.contactAddress);
                        display.setCurrent(letterForm);
                    } else {
                        dialog = new DialogCanvas(display, addressBookList, "\u041E\u0448\u0438\u0431\u043A\u0430!", "\u041D\u0435\u043A\u043E\u043C\u0443 \u043E\u0442\u043F\u0440\u0430\u0432\u043B\u044F\u0442\u044C.", settings.textSize, settings.heightAdjust);
                        dialog.show();
                    }
                } else
                if (selected.equals("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u0437\u0430\u043F\u0438\u0441\u044C"))
                {
                    editingAccount = false;
                    // The new contact fields start as a single space, not empty.
                    nameField.setString(" ");
                    addressEmailField.setString(" ");
                    display.setCurrent(identityForm);
                } else
                if (selected.equals("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C \u0437\u0430\u043F\u0438\u0441\u044C"))
                {
                    if (addressBookList.size() > 0)
                    {
                        // editingAccount doubles as the contact form's edit flag, so OK saves over
                        // the selected contact instead of appending.
                        editingAccount = true;
                        settings.loadAddress(addressBookList.getSelectedIndex());
                        nameField.setString(settings.contactName);
                        addressEmailField.setString(settings.contactAddress);
                    }
                    display.setCurrent(identityForm);
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0437\u0430\u043F\u0438\u0441\u044C"))
                {
                    if (addressBookList.size() > 0)
                    {
                        // As with mailboxes, the list is rebuilt after a delete so rows match
                        // contact indices.
                        settings.deleteAddress(addressBookList.getSelectedIndex());
                        refreshAddressBook();
                    }
                    display.setCurrent(addressBookList);
                }
            } else
            // ****** Inbox functions **********
            if (screen == inboxMenu)
            {
                // Labels are matched against the nine rows of inboxMenu.
                String selected = inboxMenu.getString(inboxMenu.getSelectedIndex());
                // Converts the highlighted row to a store index: with 5 mails and row 0 (the
                // newest) highlighted, 5 - 0 - 1 = 4.
                int msgIndex = folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - folderCanvas.getTab(folderCanvas.selectedIndex).view.selected - 1;
                if (selected.equals("\u041E\u0442\u0432\u0435\u0442\u0438\u0442\u044C"))
                {
                    // Reply to email
                    worker.disconnect();
                    // Only the headers are loaded for a plain reply, since the body is not quoted.
                    // The subject gets a reply prefix and To takes the decoded From header.
                    MailMessage msg = settings.loadMailHeaders(inbox, folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - folderCanvas.getTab(folderCanvas.selectedIndex).view.selected - 1, 0);
                    resetComposeForm();
                    subjectField.setString("\u041E\u0442\u0432\u0435\u0442 \u043D\u0430: " + MimeCodec.decodeText(msg.getHeader("Subject")));
                    toField.setString(MimeCodec.decodeText(msg.getHeader("From")));
                    display.setCurrent(letterForm);
                } else
                if (selected.equals("\u0426\u0438\u0442\u0438\u0440\u043E\u0432\u0430\u0442\u044C"))
                {
                    // Reply quoting the message
                    worker.disconnect();
                    // The full message is loaded because its lines are quoted, decoded with
                    // MimePart's charset and encoding.
                    MailMessage msg = settings.loadMail(inbox, folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - folderCanvas.getTab(folderCanvas.selectedIndex).view.selected - 1);
                    MimePart mp = new MimePart(msg);
                    String quote = "";
                    int lc = msg.getLineCount();
                    resetComposeForm();
                    subjectField.setString("\u041E\u0442\u0432\u0435\u0442 \u043D\u0430: " + MimeCodec.decodeText(msg.getHeader("Subject")));
                    toField.setString(MimeCodec.decodeText(msg.getHeader("From")));
                    // Each body line starts with " >"; an empty line adds just CRLF, any other is
                    // decoded and ends in "\n", and a line of equals signs closes the quote.
                    quote += "\u0412\u044B \u043F\u0438\u0441\u0430\u043B\u0438:\r\n";
                    for (int j = 0; j < lc; j++)
                    {
                        quote += " >";
                        if (msg.getLine(j).length() == 0) quote += "\r\n";
                        else quote += MimeCodec.decodeText(msg.getLine(j), mp.charset, mp.encoding) + "\n";
                    }
                    quote += "\r\n" + "=============================" + "\r\n";
                    bodyField.setString(quote);
                    display.setCurrent(letterForm);
                } else
                if (selected.equals("\u041F\u0435\u0440\u0435\u0441\u043B\u0430\u0442\u044C"))
                {
                    worker.disconnect();
                    // Forwarding keeps the decoded subject without a prefix and copies the decoded
                    // body; To stays empty from resetComposeForm.
                    MailMessage message = settings.loadMail(inbox, folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - folderCanvas.getTab(folderCanvas.selectedIndex).view.selected - 1);
                    MimePart mp = new MimePart(message);

                    String text = "";

                    int lc = message.getLineCount();
                    resetComposeForm();
                    subjectField.setString(MimeCodec.decodeText(message.getHeader("Subject")));
                    for (int j = 0; j < lc; j++)
                    {
                        text += MimeCodec.decodeText(message.getLine(j), mp.charset, mp.encoding) + "\n";
                    }
                    bodyField.setString(text);
                    display.setCurrent(letterForm);
                } else
                // ***** Server commands ******
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430"))
                {
                    // Delete selected message from server
                    if (!worker.isRunning())
                    {
                        // Runs only when the worker is idle; serverIndexOf converts the store
                        // index to the worker's numbering for the server.
                        worker.deleteMessage(worker.serverIndexOf(msgIndex));
                    } else
                    {
                        // While a job runs, a warning dialog is shown instead of deleting.
                        dialog = new DialogCanvas(display, folderCanvas, "\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435", "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0438\u0442\u0441\u044F \u0434\u0440\u0443\u0433\u0430\u044F \u043E\u043F\u0435\u0440\u0430\u0446\u0438\u044F \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u043C.\n\u0414\u043E\u0436\u0434\u0438\u0442\u0435\u0441\u044C \u0435\u0451 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0438\u044F.", settings.textSize, settings.heightAdjust);
                        dialog.show();
                    }
                    display.setCurrent(folderCanvas);
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0441 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430"))
                {
                    // Delete selected message
                    deleteMessage(inbox, folderCanvas.getTab(folderCanvas.selectedIndex).view.selected);
                    // deleteMessage above gets the row number and reverses it itself; the same row
                    // is then removed from the view and the folder counts redrawn.
                    folderCanvas.getTab(folderCanvas.selectedIndex).view.removeItem(folderCanvas.getTab(folderCanvas.selectedIndex).view.selected);
                    folderCanvas.refreshCounts();
                    display.setCurrent(folderCanvas);
                    // The mailbox record is saved with the timestamp zeroed after the local
                    // deletion.
                    settings.timestamp = 0;
                    settings.saveMailbox(accountList.getSelectedIndex());
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430"))
                {
                    // Delete all messages from server
                    if (!worker.isRunning())
                    {
                        display.setCurrent(folderCanvas);
                        // One deletion is asked for each entry of serverMessageIds, passing
                        // indices 0 to n - 1.
                        int msgCount = serverMessageIds.length;
                        for (int j = 0; j < msgCount; j++)
                        {
                            worker.deleteMessage(j);
                        }
                    } else
                    {
                        dialog = new DialogCanvas(display, folderCanvas, "\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435", "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0438\u0442\u0441\u044F \u0434\u0440\u0443\u0433\u0430\u044F \u043E\u043F\u0435\u0440\u0430\u0446\u0438\u044F \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u043C.\n\u0414\u043E\u0436\u0434\u0438\u0442\u0435\u0441\u044C \u0435\u0451 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0438\u044F.", settings.textSize, settings.heightAdjust);
                        dialog.show();
                    }
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435 \u0441 \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430"))
                {
                    // The view is emptied and the title reset to the same name-and-count form that
                    // addMessageToList writes, then the whole inbox store is deleted.
                    folderCanvas.getTab(folderCanvas.selectedIndex).view.clear();
                    folderCanvas.getTab(folderCanvas.selectedIndex).title = "\u0412\u0445\u043E\u0434\u044F\u0449\u0438\u0435: 0";
                    MailStore.deleteStore(inbox);
                    display.setCurrent(folderCanvas);
                    folderCanvas.repaint();
                } else
                if (selected.equals("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E"))
                {
                    display.setCurrent(mainMenu);
                } else
                if (selected.equals("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E"))
                {
                    // Disconnect from the server
                    worker.disconnect();
                    // Removes the Back command added to mainMenu when the session began, so Back
                    // on the main menu no longer leads to the folder canvas.
                    mainMenu.removeCommand(backCommand);
                    dialog = new DialogCanvas(display, mainMenu, "\u0418\u043D\u0444\u043E\u0440\u043C\u0430\u0446\u0438\u044F", "\u0421\u0435\u0441\u0441\u0438\u044F \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0430", settings.textSize, settings.heightAdjust);
                    dialog.show();
                }
            } else
            // ******** Outbox functions **********
            if (screen == outboxMenu)
            {
                String selected = outboxMenu.getString(outboxMenu.getSelectedIndex());
                // Same row-to-store conversion as in the inbox branch.
                int msgIndex = folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - folderCanvas.getTab(folderCanvas.selectedIndex).view.selected - 1;
                if (selected.equals("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C"))
                {
                    // Post an email
                    MailMessage msg = loadMessage(outbox, msgIndex);
                    // The SMTP settings and the SSL checkbox of the loaded mailbox go to a send
                    // job.
                    worker = new ZMailClientThread(this, settings.smtpHost, settings.smtpPort, settings.smtpLogin, settings.smtpPassword, msg, settings.ssl);
                    worker.start();
                    // The message is stored in Sent and added at the top of tab 2 right after the
                    // send job starts, without waiting for its result.
                    saveMessage(sent, msg, "0");
                    addMessageToListTop(msg, folderCanvas.getTab(2), "\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043D\u044B\u0435");
                    // The message was loaded before this row and its store entry are removed; the
                    // removal goes through the current tab, assumed to be the outbox page.
                    folderCanvas.getTab(folderCanvas.selectedIndex).view.removeItem(folderCanvas.getTab(folderCanvas.selectedIndex).view.selected);
                    settings.deleteMail(outbox, msgIndex);
                } else
                if (selected.equals("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C \u0432\u0441\u0435"))
                {
                    // The loop count is the number of stored outbox mails at the start; each pass
                    // waits for the send before it, then sends the oldest mail left (store index
                    // 0, the last row) and moves it to Sent.
                    int msgCount = settings.listMails(outbox).length;
                    // Example with 3 stored mails: pass 1 sends store index 0 and deletes it, so
                    // the next mail becomes index 0 for pass 2, and so on until the count taken at
                    // the start is used up.
                    for (int j = 0; j < msgCount; j++)
                    {
                    // join blocks until the previous send job ends, so the sends run one after
                    // another; an interruption is ignored.
                    try { worker.join(); } catch (InterruptedException e) { }
                    if (!worker.isRunning())
                    {
                    // Post an email
                        MailMessage msg = loadMessage(outbox, 0);
                        worker = new ZMailClientThread(this, settings.smtpHost, settings.smtpPort, settings.smtpLogin, settings.smtpPassword, msg, settings.ssl);
                        worker.start();
                        saveMessage(sent, msg, "0");
                        addMessageToListTop(msg, folderCanvas.getTab(2), "\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043D\u044B\u0435");
                        // Store index 0 is the oldest mail, shown as the last row, so the last row
                        // is removed to match.
                        folderCanvas.getTab(folderCanvas.selectedIndex).view.removeItem(folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - 1);
                        settings.deleteMail(outbox, 0);
                    } else
                    {
                    dialog = new DialogCanvas(display, folderCanvas, "\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435", "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0438\u0442\u0441\u044F \u0434\u0440\u0443\u0433\u0430\u044F \u043E\u043F\u0435\u0440\u0430\u0446\u0438\u044F \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u043C.\n\u0414\u043E\u0436\u0434\u0438\u0442\u0435\u0441\u044C \u0435\u0451 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0438\u044F.", settings.textSize, settings.heightAdjust);
                    dialog.show();
                    }
                    }
                } else
                if (selected.equals("\u041D\u0430\u043F\u0438\u0441\u0430\u0442\u044C \u043F\u0438\u0441\u044C\u043C\u043E"))
                {
                    // Compose new letter
                    resetComposeForm();
                    // Starts an empty letter from the highlighted mailbox.
                    display.setCurrent(letterForm);
                } else
                if (selected.equals("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C"))
                {
                    // Edit message
                    fillFromMessage(loadMessage(outbox, msgIndex));
                    // The letter is refilled from the stored outbox mail for editing; saving it
                    // later appends a new mail rather than replacing this one.
                    display.setCurrent(letterForm);
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C"))
                {
                    // Delete message
                    deleteMessage(outbox, folderCanvas.getTab(folderCanvas.selectedIndex).view.selected);
                    // deleteMessage above has already reversed the row to a store index; here the
                    // same row leaves the view.
                    folderCanvas.getTab(folderCanvas.selectedIndex).view.removeItem(folderCanvas.getTab(folderCanvas.selectedIndex).view.selected);
                    display.setCurrent(folderCanvas);
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435"))
                {
                    // Delete all messages
                    folderCanvas.getTab(folderCanvas.selectedIndex).view.clear();
                    // Removes the whole outbox store after the view is emptied; the page title is
                    // left as it was.
                    MailStore.deleteStore(outbox);
                    display.setCurrent(folderCanvas);
                } else
                if (selected.equals("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E"))
                {
                    display.setCurrent(mainMenu);
                } else
                if (selected.equals("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E"))
                {
                    // Disconnect from the server
                    worker.disconnect();
                    mainMenu.removeCommand(backCommand);
                    dialog = new DialogCanvas(display, mainMenu, "\u0418\u043D\u0444\u043E\u0440\u043C\u0430\u0446\u0438\u044F", "\u0421\u0435\u0441\u0441\u0438\u044F \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0430", settings.textSize, settings.heightAdjust);
                    dialog.show();
                }
            } else
            // ********* Sent menu *********
            if (screen == sentMenu)
            {
                String selected = sentMenu.getString(sentMenu.getSelectedIndex());
                // Same row-to-store conversion as in the other folder branches.
                int msgIndex = folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - folderCanvas.getTab(folderCanvas.selectedIndex).view.selected - 1;
                if (selected.equals("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C \u043F\u043E\u0432\u0442\u043E\u0440\u043D\u043E"))
                {
                    // Resending leaves the Sent folder and its view unchanged.
                    MailMessage msg = loadMessage(sent, msgIndex);
                    worker = new ZMailClientThread(this, settings.smtpHost, settings.smtpPort, settings.smtpLogin, settings.smtpPassword, msg, settings.ssl);
                    worker.start();
                } else
                if (selected.equals("\u041E\u0442\u043E\u0441\u043B\u0430\u0442\u044C \u0432\u0441\u0435 \u043F\u043E\u0432\u0442\u043E\u0440\u043D\u043E"))
                {
                    // As with the outbox, each pass waits for the send before it, then sends the
                    // next stored mail.
                    int msgCount = settings.listMails(sent).length;
                    // Sends stored Sent mail in store order, oldest first, each pass waiting for
                    // the previous job; nothing is moved or deleted.
                    for (int j = 0; j < msgCount; j++)
                    {
                        try { worker.join(); } catch (InterruptedException e) { }
                        if (!worker.isRunning())
                        {
                        // Post an email
                            MailMessage msg = loadMessage(sent, j);
                            worker = new ZMailClientThread(this, settings.smtpHost, settings.smtpPort, settings.smtpLogin, settings.smtpPassword, msg, settings.ssl);
                            worker.start();
                        } else
                        {
                            dialog = new DialogCanvas(display, folderCanvas, "\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435", "\u041F\u0440\u043E\u0438\u0437\u0432\u043E\u0434\u0438\u0442\u0441\u044F \u0434\u0440\u0443\u0433\u0430\u044F \u043E\u043F\u0435\u0440\u0430\u0446\u0438\u044F \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043E\u043C.\n\u0414\u043E\u0436\u0434\u0438\u0442\u0435\u0441\u044C \u0435\u0451 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0438\u044F.", settings.textSize, settings.heightAdjust);
                            dialog.show();
                        }
                    }
                } else
                if (selected.equals("\u0418\u0437\u043C\u0435\u043D\u0438\u0442\u044C"))
                {
                    // Edit message
                    fillFromMessage(loadMessage(sent, msgIndex));
                    // As with the outbox, the refilled letter is stored as a new mail when saved.
                    display.setCurrent(letterForm);
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C"))
                {
                    // Delete message
                    deleteMessage(sent, folderCanvas.getTab(folderCanvas.selectedIndex).view.selected);
                    folderCanvas.getTab(folderCanvas.selectedIndex).view.removeItem(folderCanvas.getTab(folderCanvas.selectedIndex).view.selected);
                    display.setCurrent(folderCanvas);
                } else
                if (selected.equals("\u0423\u0434\u0430\u043B\u0438\u0442\u044C \u0432\u0441\u0435"))
                {
                    // Delete all messages
                    folderCanvas.getTab(folderCanvas.selectedIndex).view.clear();
                    // Removes the whole Sent store after the view is emptied.
                    MailStore.deleteStore(sent);
                    display.setCurrent(folderCanvas);
                } else
                if (selected.equals("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E"))
                {
                    display.setCurrent(mainMenu);
                } else
                if (selected.equals("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E"))
                {
                    // Disconnect from the server
                    worker.disconnect();
                    mainMenu.removeCommand(backCommand);
                    dialog = new DialogCanvas(display, mainMenu, "\u0418\u043D\u0444\u043E\u0440\u043C\u0430\u0446\u0438\u044F", "\u0421\u0435\u0441\u0441\u0438\u044F \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0430", settings.textSize, settings.heightAdjust);
                    dialog.show();
                }
            } else
            // Letter menu
            if (screen == letterMenu)
            {
                // These rows act on a message page opened by showMessage.
                String selected = letterMenu.getString(letterMenu.getSelectedIndex());
                if (selected.equals("\u0412\u0435\u0440\u043D\u0443\u0442\u044C\u0441\u044F \u0432 \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043C\u0435\u043D\u044E"))
                {
                    display.setCurrent(mainMenu);
                } else
                if (selected.equals("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0435\u0441\u0441\u0438\u044E"))
                {
                    // Disconnect from the server
                    worker.disconnect();
                    mainMenu.removeCommand(backCommand);
                    dialog = new DialogCanvas(display, mainMenu, "\u0418\u043D\u0444\u043E\u0440\u043C\u0430\u0446\u0438\u044F", "\u0421\u0435\u0441\u0441\u0438\u044F \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043D\u0430", settings.textSize, settings.heightAdjust);
                    dialog.show();
                } else
                if (selected.equals("\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u0441\u0442\u0440\u0430\u043D\u0438\u0446\u0443"))
                {
                    // Removes the page that is selected, refreshes the counts and redraws the tab
                    // strip before showing the canvas again.
                    folderCanvas.removeTab(folderCanvas.selectedIndex);
                    folderCanvas.refreshCounts();
                    folderCanvas.drawTabs();
                    display.setCurrent(folderCanvas);
                }
            }
        } else
        if (cmd == backCommand)
        {
            // Back from each screen goes to a fixed parent, except where pick mode changes it.
            if (screen == settingsForm)
            {
                display.setCurrent(mainMenu);
            } else
            if (screen == accountList)
            {
                display.setCurrent(mainMenu);
            } else
            if (screen == functionsMenu)
            {
                display.setCurrent(accountList);
            } else
            if (screen == addressBookList)
            {
                // During a pick, Back returns to the letter being written; pick mode stays set
                // until the letter is cancelled or a contact is chosen.
                if (addressBookPick) display.setCurrent(letterForm);
                else display.setCurrent(mainMenu);
            } else
            if (screen == addressBookMenu)
            {
                display.setCurrent(addressBookList);
            } else
            if (screen == identityForm)
            {
                display.setCurrent(addressBookList);
            } else
            if (screen == mainMenu)
            {
                // mainMenu carries Back only while a session is open, so this returns to that
                // session's folder canvas.
                display.setCurrent(folderCanvas);
            } else
            if (screen == inboxMenu || screen == outboxMenu || screen == sentMenu || screen == letterMenu)
            {
                // Back from any folder or message command list returns to the canvas they were
                // opened from.
                display.setCurrent(folderCanvas);
            }
        } else
        if (cmd == okCommand)
        {
            // Each control is written back with the same mapping used to fill it in initApp.
            if (screen == settingsForm)
            {
                // Save general settings
                if (fontSizeGroup.isSelected(0)) settings.textSize = -1;
                else if (fontSizeGroup.isSelected(1)) settings.textSize = 8;
                else if (fontSizeGroup.isSelected(2)) settings.textSize = 0;
                else if (fontSizeGroup.isSelected(3)) settings.textSize = 16;
                // Header checkboxes are stored by index: 0 subject, 1 from, 2 to, 3 date, 4 size,
                // 5 client.
                settings.smileys = extrasGroup.isSelected(0);
                settings.showSubject = headerFieldsGroup.isSelected(0);
                settings.showFrom = headerFieldsGroup.isSelected(1);
                settings.showTo = headerFieldsGroup.isSelected(2);
                settings.showDate = headerFieldsGroup.isSelected(3);
                settings.showSize = headerFieldsGroup.isSelected(4);
                settings.showMailer = headerFieldsGroup.isSelected(5);
                // The screen-height field is stored in settings.heightAdjust; the field accepts at
                // most 2 digits, so values range from 0 to 99.
                settings.heightAdjust = StringUtils.parseInt(screenHeightField.getString());
                // Settings are saved before the canvases are rebuilt, so a failure in showLogo
                // cannot lose them.
                settings.saveSettings();
                // The logo and folder canvas are rebuilt so new font size and height settings apply
                // at once.
                showLogo();
                // Confirming the settings always returns to the main menu.
                display.setCurrent(mainMenu);
            } else
            if (screen == accountForm)
            {
                // Create new/edit account
                if (accountNameField.getString().equals("") || userNameField.getString().equals("") || emailField.getString().equals("") ||
                    incomingHostField.getString().equals("") || smtpHostField.getString().equals("") || incomingLoginField.getString().equals("") ||
                    incomingPasswordField.getString().equals(""))
                {
                    // Account name, user name, e-mail, both hosts and the incoming login and
                    // password are required; ports and SMTP credentials may stay empty.
                    // Alert.FOREVER keeps the warning until dismissed, after which the display
                    // returns to the form.
                    Alert alert = new Alert("\u041E\u0448\u0438\u0431\u043A\u0430", "\u041D\u0435 \u0437\u0430\u043F\u043E\u043B\u043D\u0435\u043D\u044B \u0432\u0441\u0435 \u043D\u0435\u043E\u0431\u0445\u043E\u0434\u0438\u043C\u044B\u0435 \u043F\u043E\u043B\u044F", null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                } else
                {
                    // The form is copied field by field into settings, which at this point holds
                    // the mailbox loaded for editing or whatever was loaded last when adding.
                    settings.accountName = accountNameField.getString();
                    settings.userName = userNameField.getString();
                    settings.email = emailField.getString();
                    settings.incomingHost = incomingHostField.getString();
                    // Port text is turned into an int with StringUtils.parseInt.
                    settings.incomingPort = StringUtils.parseInt(incomingPortField.getString());
                    settings.incomingLogin = incomingLoginField.getString();
                    settings.incomingPassword = incomingPasswordField.getString();
                    settings.smtpHost = smtpHostField.getString();
                    settings.smtpPort = StringUtils.parseInt(smtpPortField.getString());
                    settings.smtpLogin = smtpLoginField.getString();
                    settings.smtpPassword = smtpPasswordField.getString();
                    // Protocol choice 0 is stored as settings.pop3 = true. The folder-check code
                    // and the edit form read it back with the same mapping, so all three must
                    // change together.
                    if (incomingProtocolGroup.isSelected(0)) settings.pop3 = true;
                    else settings.pop3 = false;
                    // The three SMTP authentication options are stored in two flags: 0 clears
                    // both, 1 sets only smtpIncomingAuth, 2 sets only smtpOwnAuth. Both set at once
                    // never comes from here.
                    if (smtpAuthGroup.isSelected(0))
                    {
                        // Option 0: no SMTP authentication.
                        settings.smtpOwnAuth = false;
                        settings.smtpIncomingAuth = false;
                    } else if (smtpAuthGroup.isSelected(1))
                    {
                        // Option 1: SMTP authentication with the incoming server's login.
                        settings.smtpOwnAuth = false;
                        settings.smtpIncomingAuth = true;
                    } else
                    {
                        // Option 2: SMTP authentication with its own login and password.
                        settings.smtpOwnAuth = true;
                        settings.smtpIncomingAuth = false;
                    }
                    // settings.tls holds the TLS checkbox and settings.ssl the SSL
                    // checkbox. Both are passed to ZMailClientThread when connecting or sending.
                    if (tlsGroup.isSelected(0)) settings.tls = true;
                    else settings.tls = false;
                    if (sslGroup.isSelected(0)) settings.ssl = true;
                    else settings.ssl = false;
                    // Same index mapping as when the group is filled.
                    settings.deleteFromServer = serverOptionsGroup.isSelected(0);
                    settings.keepInPhone = serverOptionsGroup.isSelected(1);
                    settings.antispam = serverOptionsGroup.isSelected(2);
                    // Edit mode overwrites the highlighted mailbox; add mode appends one at the
                    // end, and the list is rebuilt either way.
                    if (editingAccount) settings.saveMailbox(accountList.getSelectedIndex());
                    else settings.appendMailbox();
                    refreshAccounts();
                    display.setCurrent(accountList);
                }
            } else
            if (screen == identityForm)
            {
                // Create new/edit address book record
                if (nameField.getString().equals("") || addressEmailField.getString().equals(""))
                {
                    // Both contact fields must be non-empty; the warning stays until dismissed,
                    // then the form returns.
                    Alert alert = new Alert("\u041E\u0448\u0438\u0431\u043A\u0430", "\u041D\u0435 \u0437\u0430\u043F\u043E\u043B\u043D\u0435\u043D\u044B \u0432\u0441\u0435 \u043D\u0435\u043E\u0431\u0445\u043E\u0434\u0438\u043C\u044B\u0435 \u043F\u043E\u043B\u044F", null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                } else
                {
                    settings.contactName = nameField.getString();
                    settings.contactAddress = addressEmailField.getString();
                    // Edit mode overwrites the highlighted contact, add mode appends one; the list
                    // is rebuilt either way.
                    if (editingAccount) settings.saveAddress(addressBookList.getSelectedIndex());
                    else settings.appendAddress();
                    refreshAddressBook();
                    display.setCurrent(addressBookList);
                }
            }
        } else
        if (cmd == cancelCommand)
        {
            if (screen == accountForm)
            {
                // Cancel on the account form discards changes; settings still holds any mailbox
                // loaded for editing.
                display.setCurrent(accountList);
            } else
            if (screen == settingsForm)
            {
                display.setCurrent(mainMenu);
            } else
            if (screen == letterForm)
            {
                // Cancelling a letter also ends any recipient pick in progress.
                addressBookPick = false;
                if (replyFromAddressBook)
                {
                    replyFromAddressBook = false;
                    display.setCurrent(addressBookList);
                } else display.setCurrent(accountList);
            }
        } else
        if (cmd == menuCommand)
        {
            if (screen == accountList)
            {
                display.setCurrent(functionsMenu);
            } else
            if (screen == addressBookList)
            {
                // While picking a recipient the Menu command does nothing, so only select or Back
                // leave the list.
                if (!addressBookPick) display.setCurrent(addressBookMenu);
            }
        } else 
        // **** Send email without saving ****
        if (cmd == sendOnlyCommand)
        {
            // From is the displayed "name <email>" text and To the raw recipient string; the
            // subject and body are encoded by MimeCodec.encodeText with different flags.
            MailMessage msg = new MailMessage(fromItem.getText(), toField.getString(), MimeCodec.encodeText(subjectField.getString(), true));
            String text = MimeCodec.encodeText(bodyField.getString(), false);
            // The size label is the encoded body length formatted by StringUtils.formatKb.
            msg.size = StringUtils.formatKb(text.length()) + " \u043A\u0431";
            msg.addHeader("X-mailer: InetTools EMail 0.2");
            // The body is declared as UTF-8 plain text in quoted-printable transfer encoding.
            msg.addHeader("Content-Type: text/plain; charset=UTF-8");
            msg.addHeader("Content-Transfer-Encoding: quoted-printable");
            // The encoded body is wrapped at 65 characters; each piece gets CRLF and becomes one
            // body line, and formated is reset so it never holds more than one piece.
            String[] paragraphs = StringUtils.wrap(text, 65);
            String formated = "";
            for (int j = 0; j < paragraphs.length; j++)
            {
                formated += paragraphs[j] + "\r\n";
                msg.addBodyLine(formated);
                formated = "";
            }
            // A send job with the loaded mailbox's SMTP settings and SSL flag; nothing is stored
            // on this path.
            worker = new ZMailClientThread(this, settings.smtpHost, settings.smtpPort, settings.smtpLogin, settings.smtpPassword, msg, settings.ssl);
            worker.start();
        } else
        if (cmd == saveCommand)
        {
            // Save message to outbox
            settings.listMails(outbox);
            // Built the same way as for sending, except the headers are added after the body
            // lines.
            MailMessage msg = new MailMessage(fromItem.getText(), toField.getString(), MimeCodec.encodeText(subjectField.getString(), true));
            String text = MimeCodec.encodeText(bodyField.getString(), false);
            msg.size = StringUtils.formatKb(text.length()) + " \u043A\u0431";
            String[] paragraphs = StringUtils.wrap(text, 65);
            String formated = "";
            for (int j = 0; j < paragraphs.length; j++)
            {
                formated += paragraphs[j] + "\r\n";
                msg.addBodyLine(formated);
                formated = "";
            }
            msg.addHeader("X-mailer: InetTools EMail 0.2");
            msg.addHeader("Content-Type: text/plain; charset=UTF-8");
            msg.addHeader("Content-Transfer-Encoding: quoted-printable");
            // The letter is appended to the outbox store with type "0".
            saveMessage(outbox, msg, "0");
            // The folder view is updated only if the folder pages exist: a session's worker sets
            // them up, a sending worker does not.
            if (folderCanvas.getTabCount() > 0) addMessageToListTop(msg, folderCanvas.getTab(1), "\u0418\u0441\u0445\u043E\u0434\u044F\u0449\u0438\u0435");
            // As on cancel, a letter started from the address book returns there, any other to
            // the account list.
            if (replyFromAddressBook)
            {
                replyFromAddressBook = false;
                display.setCurrent(addressBookList);
            } else display.setCurrent(accountList);
        } else
        if (cmd == saveAndSendCommand)
        {
            // Save message to sent and send it
            settings.listMails(sent);
            // Same construction as the save branch, stored in Sent instead of the outbox.
            MailMessage msg = new MailMessage(fromItem.getText(), toField.getString(), MimeCodec.encodeText(subjectField.getString(), true));
            String text = MimeCodec.encodeText(bodyField.getString(), false);
            msg.size = StringUtils.formatKb(text.length()) + " \u043A\u0431";
            String[] paragraphs = StringUtils.wrap(text, 65);
            String formated = "";
            for (int j = 0; j < paragraphs.length; j++)
            {
                formated += paragraphs[j] + "\r\n";
                msg.addBodyLine(formated);
                formated = "";
            }
            msg.addHeader("X-mailer: InetTools EMail 0.2");
            msg.addHeader("Content-Type: text/plain; charset=UTF-8");
            msg.addHeader("Content-Transfer-Encoding: quoted-printable");
            saveMessage(sent, msg, "0");
            // The new entry goes at the top of the Sent page when the folder pages exist.
            if (folderCanvas.getTabCount() > 0) addMessageToListTop(msg, folderCanvas.getTab(2), "\u041E\u0442\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u043D\u044B\u0435");
            // After saving to sent, the normal send path builds a second copy of the message and
            // starts the worker, which returns to this command's screen when done.
            commandAction(sendOnlyCommand, screen);
        }
    }

    /**
     * Reacts only to recipientGroup: choosing row 0 opens the address book in pick mode, and row 1
     * is selected again so the next pick is a change too.
     */
    public final void itemStateChanged(final Item item)
    {
        if (item == recipientGroup)
        {
            String selected = recipientGroup.getString(recipientGroup.getSelectedIndex());
            if (selected.equals("\u0414\u043E\u0431\u0430\u0432\u0438\u0442\u044C \u0438\u0437 \u0430\u0434\u0440\u0435\u0441\u043D\u043E\u0439 \u043A\u043D\u0438\u0433\u0438"))
            {
                addressBookPick = true;
                display.setCurrent(addressBookList);
                recipientGroup.setSelectedIndex(1, true);
            }
        }
    }

    /**
     * Called with the canvas on which a folder row was activated; the parameter hides the field of
     * the same name. Empty folders are ignored, as is any tab past index 2, such as an open
     * message page.
     */
    public final void onFolderAction(final FolderCanvas folderCanvas)
    {
        // Same row-to-store conversion as in commandAction: 3 mails with row 2 highlighted gives 3
        // - 2 - 1 = 0, the oldest.
        int msgIndex = folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() - folderCanvas.getTab(folderCanvas.selectedIndex).view.selected - 1;
        if (folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size() > 0)
        {
            if (folderCanvas.selectedIndex == 0)
            {
                // Inbox mail is shown by the worker, and only while it is idle; otherwise
                // activation does nothing.
                if (!worker.isRunning()) worker.showMessage(msgIndex);
            } else
            if (folderCanvas.selectedIndex == 1)
            {
                String outbox = "outbox-" + accountList.getString(accountList.getSelectedIndex());
                // Outbox and Sent mail is read from the store and opened as a new message page.
                showMessage(settings.loadMail(outbox, msgIndex));
            } else
            if (folderCanvas.selectedIndex == 2)
            {
                String sent = "sent-" + accountList.getString(accountList.getSelectedIndex());
                showMessage(settings.loadMail(sent, msgIndex));
            }
        }
    }

    /**
     * Fills a folder page from the store: every stored mail's headers are inserted at row 0 in
     * store order, so the last stored mail ends on top.
     */
    private void uploadFolder(final String folderId, final FolderPage page, final String folderName)
    {
        int msgCount = settings.listMails(folderId).length;
        splashScreen.setStatus("0 %");
        for (int j = 0; j < msgCount; j++)
        {
            // Integer progress: with 4 mails the status reads 0, 25, 50 and 75 percent before the
            // final 100. With no mails the loop body never runs, so there is no division by zero.
            splashScreen.setProgress(j * 100 / msgCount + " %");
            try
            {
                addMessageToListTop(settings.loadMailHeaders(folderId, j, 2), page, folderName);
            }
            catch (Exception e)
            {
                // A mail that fails to load is reported by its 1-based number, the status goes
                // back to 0 % and loading moves on to the next mail.
                splashScreen.setStatus("\u043E\u0448\u0438\u0431\u043A\u0430 \u043F\u0440\u0438 \u0437\u0430\u0433\u0440. " + (j + 1) + " \u043F\u0438\u0441\u044C\u043C\u0430");
                splashScreen.setStatus("0 %");
            }
        }
        splashScreen.setProgress("100 %");
    }

    private void saveMessage(final String folderId, final MailMessage msg, final String type)
    {
        // Appends to the named store; the type string is passed through as given, "0" at every
        // call in this class.
        settings.appendMail(folderId, msg, type);
    }

    /**
     * Inserts one row at the given position in the page's view, its text built from the header
     * fields enabled in the settings, then rewrites the page title as the folder name and the new
     * item count.
     */
    private void addMessageToList(final MailMessage msg, final FolderPage page, final String folderName, final int index)
    {
        String line = "";
        int itemIcon = 0;
        int itemTextColor = 0;
        int itemBackgroundColor = 0xFFFFFF;
        // Inbox messages with exactly one line get view icon 3, item icon 1 and text colour 255
        // (0x0000FF); all others get view icon 4 and the default black text on white.
        if (msg.getLineCount() == 1 && folderName.equals("\u0412\u0445\u043E\u0434\u044F\u0449\u0438\u0435"))
        {
            // Single-line inbox entries get their own icon and text colour
            page.view.setItemIcon(3, index);
            itemIcon = 1;
            itemTextColor = 255;
            itemBackgroundColor = 0xFFFFFF;
        } else
        {
            page.view.setItemIcon(4, index);
        }
        // The header-field checkboxes are stored in settings.showSubject, showFrom, showTo,
        // showDate, showSize and showMailer in this order: subject, from, to, date, size,
        // client.
        if (settings.showSubject) line += "\u0442\u0435\u043C\u0430: \"" + MimeCodec.decodeText(msg.getHeader("Subject")) + "\",\n"; //Subject
        if (settings.showFrom) line += "\u043E\u0442: " + MimeCodec.decodeText(msg.getHeader("From")) + ",\n"; // From
        if (settings.showTo) line += "\u0434\u043B\u044F: " + MimeCodec.decodeText(msg.getHeader("To")) + ",\n"; // To
        // Date and size are shown as stored, without the decoding used for subject and addresses.
        if (settings.showDate) line += "\u0434\u0430\u0442\u0430: " + msg.getHeader("Date") + "\n"; // Date
        if (settings.showSize) line += "\u0440\u0430\u0437\u043C\u0435\u0440: " + msg.size + "\n"; // Size
        // A missing X-mailer header shows a placeholder instead of null.
        if (settings.showMailer) line += "\u043A\u043B\u0438\u0435\u043D\u0442: " + (msg.getHeader("X-mailer") != null ? msg.getHeader("X-mailer") : " \u043D\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043D\u043E"); // Client programm
        page.view.addItem(line, itemTextColor, itemBackgroundColor, itemIcon, settings.textSize, index);
        // Example: after the third insert into the outbox page the title reads the folder name, a
        // colon and 3.
        page.title = folderName + ": " + page.view.items.size();
    }

    private void addMessageToListTop(final MailMessage msg, final FolderPage page, final String folderName)
    {
        // Index 0 is the top row, where the newest mail is shown.
        addMessageToList(msg, page, folderName, 0);
    }

    /**
     * Opens a message as a new page whose command list is letterMenu, decoding each non-empty line
     * with the charset and encoding MimePart finds; empty lines become CRLF.
     */
    private void showMessage(final MailMessage msg)
    {
        int lc = msg.getLineCount();
        // The message is shown as an extra folder page, kept until it is closed, whose commands
        // come from letterMenu, and it is looked up as the last folder.
        folderCanvas.addTab(MimeCodec.decodeText(msg.getHeader("Subject")), letterMenu, 4, smileIcons);
        // addTab appends, so the page just added is the last one.
        FolderPage subFolder = folderCanvas.getTab(folderCanvas.getTabCount() - 1);
        String text = "";
        MimePart mp = new MimePart(msg);
        for (int j = 0; j < lc; j++)
        {
            if (msg.getLine(j).length() == 0) text += "\r\n";
            else text += MimeCodec.decodeText(msg.getLine(j), mp.charset, mp.encoding) + "\n";
        }
        try
        {
            // settings.smileys holds the smileys checkbox; when set, the text is rendered
            // through smileyReplacer with the smiley icons.
            if (settings.smileys) smileyReplacer.render(subFolder.view, text);
            else subFolder.view.setText(text);
        }
        catch (OutOfMemoryError e)
        {
            // If rendering runs out of memory, the half-built page is removed, a warning is shown
            // until dismissed and a garbage collection is requested.
            folderCanvas.removeTab(folderCanvas.getTabCount() - 1);
            Alert alert = new Alert("\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435", "\u041D\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438", null, AlertType.WARNING);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
            System.gc();
        }
    }

    private MailMessage loadMessage(final String folderId, final int index)
    {
        // Thin wrapper; index is a store index, not a row number.
        return settings.loadMail(folderId, index);
    }

    private void deleteMessage(final String folderId, final int index)
    {
        // The size comes from the selected tab, so this is correct only when that tab shows the
        // folder named by folderId.
        int size = folderCanvas.getTab(folderCanvas.selectedIndex).view.items.size();
        // The index is reversed back to store order here, so callers pass the row shown. With 5
        // items and row 4 passed, store index 5 - 4 - 1 = 0 is deleted.
        settings.deleteMail(folderId, size - index - 1);
    }

    private void saveToFolder(final String folderId, final MailMessage msg, final int index, final String folderName)
    {
        // Passes through to MailStore.saveMail unchanged.
        settings.saveMail(folderId, msg, index, folderName);
    }

    /**
     * Linear search for an exact match; returns the first matching position, or -1 if none. For
     * "b" in {"a", "b", "b"} it returns 1.
     */
    private static int indexOfString(final String needle, final String[] strings)
    {
        int count = strings.length;
        for (int i = 0; i < count; i++)
        {
            if (strings[i].equals(needle)) return i;
        }
        return -1;
    }

    /**
     * Saves the highlighted mailbox with its timestamp zeroed, then marks the worker as stopped;
     * it expects a worker to exist.
     */
    public final void disconnect()
    {
        settings.timestamp = 0;
        settings.saveMailbox(accountList.getSelectedIndex());
        worker.setRunning(false);
    }

    /**
     * Gives callers the live account list, whose selected row decides which mailbox is current.
     */
    public static List getAccountList(final Main main)
    {
        return main.accountList;
    }

    /**
     * The Display this MIDlet got in its constructor.
     */
    public static Display getDisplay(final Main main)
    {
        return main.display;
    }

    /**
     * The splash screen whose status and progress uploadFolder updates.
     */
    public static SplashScreen getSplashScreen(final Main main)
    {
        return main.splashScreen;
    }

    /**
     * Resets the canvas to the three folder pages, closing any open message pages.
     */
    public static void initFolders(final Main main)
    {
        main.initFolderMenu();
    }

    /**
     * The live folder canvas; tab indices 0, 1 and 2 are the inbox, outbox and sent pages.
     */
    public static FolderCanvas getFolderCanvas(final Main main)
    {
        return main.folderCanvas;
    }

    /**
     * Runs uploadFolder, which reports progress on the splash screen.
     */
    public static void uploadFolderOf(final Main main, final String folderId, final FolderPage page, final String folderName)
    {
        main.uploadFolder(folderId, page, folderName);
    }

    /**
     * Replaces the array by reference; its length drives the delete-all-from-server action.
     */
    public static void setServerMessageIds(final Main main, final String[] serverMessageIds)
    {
        main.serverMessageIds = serverMessageIds;
    }

    /**
     * The shared MailStore, whose fields reflect the last mailbox or contact loaded.
     */
    public static MailStore getSettings(final Main main)
    {
        return main.settings;
    }

    /**
     * The array last set by setServerMessageIds, empty until then.
     */
    public static String[] getServerMessageIds(final Main main)
    {
        return main.serverMessageIds;
    }

    /**
     * The Main argument is not used; this forwards to the private linear search.
     */
    public static int indexOfStringIn(final Main main, final String needle, final String[] strings)
    {
        return indexOfString(needle, strings);
    }

    /**
     * Appends the message to the named store with the given type.
     */
    public static void saveMessageOf(final Main main, final String folderId, final MailMessage msg, final String type)
    {
        main.saveMessage(folderId, msg, type);
    }

    /**
     * Inserts the message's row at the top of the given page and updates its title.
     */
    public static void addMessageToListOf(final Main main, final MailMessage msg, final FolderPage page, final String folderName)
    {
        main.addMessageToListTop(msg, page, folderName);
    }

    /**
     * Replaces the dialog reference that commandAction also overwrites whenever it opens a dialog.
     */
    public static void setDialog(final Main main, final DialogCanvas dialog)
    {
        main.dialog = dialog;
    }

    /**
     * The last dialog set here or opened by commandAction; null until either happens.
     */
    public static DialogCanvas getDialog(final Main main)
    {
        return main.dialog;
    }

    /**
     * The screen on which the most recent command arrived.
     */
    public static Displayable getPreviousScreen(final Main main)
    {
        return main.previousScreen;
    }

    /**
     * Stores a message at the given index of the named folder through MailStore.saveMail.
     */
    public static void saveToFolderOf(final Main main, final String folderId, final MailMessage msg, final int index, final String folderName)
    {
        main.saveToFolder(folderId, msg, index, folderName);
    }

    /**
     * Inserts the message's row at the given position instead of the top, updating the page title
     * the same way.
     */
    public static void addMessageAt(final Main main, final MailMessage msg, final FolderPage page, final String folderName, final int index)
    {
        main.addMessageToList(msg, page, folderName, index);
    }

    /**
     * Opens the message as a new page on the folder canvas, as onFolderAction does for outbox and
     * Sent mail.
     */
    public static void showMessageOf(final Main main, final MailMessage msg)
    {
        main.showMessage(msg);
    }
}
