import java.io.IOException;

/**
 * Performs all communication with POP and SMTP servers in its own thread so
 * that it won't block the user interface
 */
public final class ZMailClientThread extends Thread
{
  // states
  private volatile boolean running; // is it now running as a thread?

  private boolean useSsl; // use SSL port?

  private String server; // server address

  private int port; // server port

  private String userName; // account user name

  private String password; // account password

  private String inboxFolder; // folder name for the incoming messages

  private String outboxFolder; // folder name for outgoing messages

  private String sentFolder; // folder name for already sent messages

  private MailConnection connection; // the connection the client talks over

  private Pop3Client pop3Client; // the pop3 client - if in pop3 mode

  private ImapClient imapClient; // the imap client - if in imap mode

  private SmtpClient smtpClient; // the smtp client - if in smtp mode

  private MailMessage outgoingMessage; // the mail which needs to be sent if in

  // smtp mode

  private String[] knownUids; // the uids which we collected previously

  public final Main main; // the owning application

  // thread entry point
  public final void run()
    {

    // prepare display
    Main.getDisplay( this.main ).setCurrent( Main.getSplashScreen( this.main ) );

    // init directories and collect mails from all three folders if not in
    // the midst of a send operation, which leaves the folders as they are
    if ( smtpClient == null )
      {
        // Tabs 0, 1 and 2 take the inbox, outbox and sent folders in that order. The receive
        // branches below always write fetched headers into tab 0.
        Main.initFolders( this.main );
        Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u0432\u0445. \u0438\u0437 \u043f\u0430\u043c\u044f\u0442\u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430" );
        Main.uploadFolderOf( this.main, this.inboxFolder, Main.getFolderCanvas( this.main )
            .getTab( 0 ), "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435" );
        Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u0438\u0441\u0445. \u0438\u0437 \u043f\u0430\u043c\u044f\u0442\u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430" );
        Main.uploadFolderOf( this.main, this.outboxFolder, Main.getFolderCanvas( this.main )
            .getTab( 1 ), "\u0418\u0441\u0445\u043e\u0434\u044f\u0449\u0438\u0435" );
        Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u043e\u0442\u043f\u0440. \u0438\u0437 \u043f\u0430\u043c\u044f\u0442\u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430" );
        Main.uploadFolderOf( this.main, this.sentFolder, Main.getFolderCanvas( this.main )
            .getTab( 2 ), "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043d\u044b\u0435" );
        // Tabs are drawn only after all three folders are loaded.
        Main.getFolderCanvas( this.main ).drawTabs();
        Main.getFolderCanvas( this.main ).drawSelectedContent();
      }

    // enable thread run flag
    this.running = true;

    // a lot of stuff may go wrong, especially when connecting, so...
    try
      {
        // The constructor used sets at most one client, so at most one branch runs. After a
        // successful receive the session is left open, because showMessage and deleteMessage later
        // use the same connected client. Only the error paths below call disconnect().
        if ( this.pop3Client != null )
          {
            // pop3 mode
            // connect
            Main.getSplashScreen( this.main ).setStatus( "\u041f\u043e\u0434\u043a\u043b. \u0438 \u0438\u0434\u0435\u043d\u0442." );
            this.pop3Client.connect( this.server, this.port, this.userName,
                this.password, this.useSsl );
            Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u0441\u043f\u0438\u0441\u043e\u043a \u043f\u0438\u0441\u0435\u043c" );

            // determine number of messages
            // collect the message ids
            long timestamp = this.pop3Client.getTimestamp();
            // The count comes from a second STAT request, made after the one that gave the
            // timestamp.
            int count = this.pop3Client.getCount();
            // The id list lives in Main, indexed by 0-based server index. serverIndexOf searches
            // it later, so it is rebuilt on every sync.
            Main.setServerMessageIds( this.main, new String[ count ] );
            // Stored uids of this account's inbox. The search below treats the last entry as the
            // newest stored uid.
            knownUids = Main.getSettings( this.main ).listMails( inboxFolder );
            Main.getSplashScreen( this.main ).setStatus( "0 %" );
            // The loop ends early once running is cleared through setRunning or disconnect. Any
            // ids not yet read stay null. When count is 0 the loop body never runs, so the
            // percentage never divides by zero.
            for ( int i = 0; i < count && this.running; i++ )
              {
                // Integer percentage of the ids read so far. For example, i = 3 of count = 8 gives
                // 300 / 8 = 37. The value 100 is never shown, because i stops at count - 1.
                Main.getSplashScreen( this.main ).setProgress(
                    ( 100 * i / count ) + " %" );
                // A uid that cannot be read leaves a null entry in the array. The comparisons
                // below call equals on the stored uid, not on the array entry, so a null entry
                // does not throw there.
                try
                  {
                    Main.getServerMessageIds( this.main )[ i ] = this.pop3Client.getUid( i );
                  }
                catch ( Exception e )
                  {

                  }
              } // end of search new uid
            int checkFromNumber = 0;
            // Headers are fetched only when the server timestamp differs from the saved one. An
            // equal timestamp shows the dialog below and makes no header requests. Only this full
            // client path has this check. The simple client always scans.
            if ( Main.getSettings( this.main ).timestamp != timestamp )
              {
                if ( knownUids.length > 0 )
                  {
                    // Search from the newest server index down for the last uid stored locally.
                    // That index becomes the start of the header fetch. For example, with count 10
                    // and the last stored uid at index 7, indices 7 to 9 are scanned. The uid at 7
                    // is skipped because it is already known. If the uid is not found, the scan
                    // starts at 0 and every unknown uid is fetched.
                    for ( int i = count - 1; i > -1; i-- )
                      {
                        // equals is called on the stored uid, so null entries in the server id
                        // list are simply passed over.
                        if ( knownUids[ knownUids.length - 1 ]
                            .equals( Main.getServerMessageIds( this.main )[ i ] ) )
                          {
                            checkFromNumber = i;
                            // Setting i to -1 ends the search at the highest matching index.
                            i = -1;
                          }
                      }
                  }
                else
                  checkFromNumber = 0;
                // This count assumes the message at checkFromNumber is already known. With no
                // stored uids, checkFromNumber is 0, so the figure is one lower than the number of
                // messages then scanned.
                Main.getSplashScreen( this.main ).setStatus(
                    ( count - checkFromNumber - 1 ) + " \u043d\u043e\u0432\u044b\u0445 \u043f\u0438\u0441\u0435\u043c" );
                Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043a\u0438" );

                // Every uid from the start index on is checked against the whole stored list, so a
                // known uid later in the range is skipped as well.
                for ( int i = checkFromNumber; i < count && this.running; i++ )
                  {
                    String uid = Main.getServerMessageIds( this.main )[ i ];
                    Main.getSplashScreen( this.main ).setStatus(
                        "\u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a " + ( i + 1 ) + " \u0438\u0437 " + count );

                    // when not downloaded yet, do so
                    if ( Main.indexOfStringIn( this.main, uid, knownUids ) == -1 )
                      {
                        // A failure on one header is reported and the loop moves on to the next
                        // index. The connection-level exceptions caught at the end of run() are
                        // not raised from here.
                        try
                          {
                            // TOP with 0 body lines brings the headers only, and fetchHeader marks
                            // the message as held in part.
                            MailMessage message = this.pop3Client
                                .fetchHeader( i, 0 );

                            // The spam header is honoured only when the antispam setting is on.
                            // Otherwise isSpam is forced to null and every header is kept. Any
                            // value other than NOT DETECTED, compared case-insensitively, blocks
                            // the message.
                            String isSpam = message.getHeader( "X-spam" );
                            if ( !Main.getSettings( this.main ).antispam )
                              {
                                isSpam = null;
                              }

                            if ( isSpam != null
                                && !isSpam.toUpperCase().equals(
                                    "NOT DETECTED" ) )
                              {
                                Main.getSplashScreen( this.main ).setStatus(
                                    "\u0421\u043f\u0430\u043c \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d - " + ( i + 1 ) );
                              }
                            else
                              {
                                // The keepInPhone setting controls whether fetched headers are also
                                // written to the inbox folder in local storage. Without it they
                                // only go into the on-screen list.
                                if ( Main.getSettings( this.main ).keepInPhone )
                                  {
                                    Main.saveMessageOf( this.main, this.inboxFolder,
                                        message, uid );
                                  }
                                // add message to cache
                                Main.addMessageToListOf( this.main, message, Main.getFolderCanvas( this.main )
                                    .getTab( 0 ), "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435" );
                              }
                          }
                        catch ( Exception e )
                          {
                            // message could not be read - maybe the message
                            // size is too large or a network error occurred?
                            // continue with the next message
                            Main.getFolderCanvas( this.main ).getTab( 0 ).view
                                .select( 0 );
                            // The status numbers messages from 1, so index i is shown as i + 1.
                            Main.getSplashScreen( this.main ).setStatus(
                                "\u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440. " + ( i + 1 ) + " \u043f\u0438\u0441\u044c\u043c\u0430" );
                            // Only the exception text goes to the console, and the loop carries
                            // on.
                            System.out.println( "\u043e\u0448\u0438\u0431\u043a\u0430: " + e.getMessage() );
                          }
                      }
                  }

                // update traffic size
                this.main.bytesIn += this.pop3Client.getBytesIn();
                // Only this branch adds the client's traffic to the totals. The equal-timestamp
                // branch does not add it.
                this.main.bytesOut += this.pop3Client.getBytesOut();

                // update view (display/refresh)
                Main.getDisplay( this.main ).setCurrent(
                    Main.getFolderCanvas( this.main ) );
                Main.getFolderCanvas( this.main ).drawTabs();
                Main.getFolderCanvas( this.main ).drawSelectedContent();
                // The timestamp is saved only when the sync was not cancelled. If it were saved
                // after a cancel, the next run would see an equal timestamp and skip the headers
                // that were not fetched.
                if ( this.running )
                  {
                    Main.getSettings( this.main ).timestamp = timestamp;
                    // Settings are saved for the account selected at this moment, by its list
                    // index.
                    Main.getSettings( this.main ).saveMailbox(
                        Main.getAccountList( this.main ).getSelectedIndex() );
                  }
              }
            else
              {
                // An equal timestamp shows a dialog over the folder screen instead of redrawing
                // the list.
                Main.setDialog( this.main, new DialogCanvas( Main.getDisplay( this.main ),
                    Main.getFolderCanvas( this.main ), "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
                    "\u041d\u0435\u0442 \u043d\u043e\u0432\u043e\u0439 \u043f\u043e\u0447\u0442\u044b", Main.getSettings( this.main ).textSize,
                    Main.getSettings( this.main ).heightAdjust ) );
                Main.getDialog( this.main ).show();
              }
          } // pop3Client
        else if ( this.imapClient != null )
          {
            // simple pop3 mode
            // connect
            Main.getSplashScreen( this.main ).setStatus( "\u041f\u043e\u0434\u043a\u043b. \u0438 \u0438\u0434\u0435\u043d\u0442." );
            // Same steps as the POP3 branch without the timestamp check, so every sync reads all
            // uids and scans from the last stored one.
            this.imapClient.connect( this.server, this.port,
                this.userName, this.password, this.useSsl );
            Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u0441\u043f\u0438\u0441\u043e\u043a \u043f\u0438\u0441\u0435\u043c" );

            // determine number of messages
            // collect the message ids
            int count = this.imapClient.getCount();
            Main.setServerMessageIds( this.main, new String[ count ] );
            knownUids = Main.getSettings( this.main ).listMails( this.inboxFolder );
            Main.getSplashScreen( this.main ).setStatus( "0 %" );
            // As above, a cleared running flag stops the loop, and a count of 0 never reaches the
            // percentage.
            for ( int i = 0; i < count && this.running; i++ )
              {
                Main.getSplashScreen( this.main ).setProgress(
                    ( 100 * i / count ) + " %" );
                try
                  {
                    Main.getServerMessageIds( this.main )[ i ] = this.imapClient.getUid( i );
                  }
                catch ( Exception e )
                  {

                  }
              }
            int checkFromNumber = 0;
            // Same search as the POP3 branch: the last stored uid, looked for from the newest
            // server index down, sets the start.
            if ( knownUids.length > 0 )
              {
                for ( int i = count - 1; i > -1; i-- )
                  {
                    if ( knownUids[ knownUids.length - 1 ]
                        .equals( Main.getServerMessageIds( this.main )[ i ] ) )
                      {
                        checkFromNumber = i;
                        i = -1;
                      }
                  }
              }
            else
              checkFromNumber = 0;
            // Same count as the POP3 branch. It assumes the start message is already known.
            Main.getSplashScreen( this.main ).setStatus(
                ( count - checkFromNumber - 1 ) + " \u043d\u043e\u0432\u044b\u0445 \u043f\u0438\u0441\u0435\u043c" );
            // fetch more detailed information for the newly downloaded
            // messages
            Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043a\u0438" );
            for ( int i = checkFromNumber; i < count && this.running; i++ )
              {
                String uid = Main.getServerMessageIds( this.main )[ i ];
                Main.getSplashScreen( this.main ).setStatus(
                    "\u0437\u0430\u0433\u043e\u043b\u043e\u0432\u043e\u043a " + ( i + 1 ) + " \u0438\u0437 " + count );

                // when not downloaded yet, do so
                if ( Main.indexOfStringIn( this.main, uid, knownUids ) == -1 )
                  {
                    try
                      {
                        MailMessage message = this.imapClient
                            .fetchHeader( i );
                        String isSpam = message.getHeader( "X-spam" );

                        if ( !Main.getSettings( this.main ).antispam )
                          {
                            isSpam = null;
                          }

                        if ( isSpam != null
                            && !isSpam.toUpperCase().equals(
                                "NOT DETECTED" ) )
                          {
                            Main.getSplashScreen( this.main ).setStatus(
                                "\u0421\u043f\u0430\u043c \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d - " + ( i + 1 ) );
                          }
                        else
                          {
                            if ( Main.getSettings( this.main ).keepInPhone )
                              {
                                Main.saveMessageOf( this.main, this.inboxFolder,
                                    message, uid );
                              }

                            // add message to cache
                            Main.addMessageToListOf( this.main, message, Main.getFolderCanvas( this.main )
                                .getTab( 0 ), "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435" );
                          }
                      }
                    catch ( Exception e )
                      {
                        // message could not be read - maybe the message size is
                        // too large?
                        // continue with the next message
                        Main.getFolderCanvas( this.main ).getTab( 0 ).view
                            .select( 0 );
                        Main.getSplashScreen( this.main ).setStatus(
                            "\u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440. " + ( i + 1 ) + " \u043f\u0438\u0441\u044c\u043c\u0430" );
                        System.out.println( "\u043e\u0448\u0438\u0431\u043a\u0430: " + e.getMessage() );
                      }
                  }
              }

            // update traffic size
            this.main.bytesIn += this.imapClient.getBytesIn();
            // In this branch traffic is added on every sync.
            this.main.bytesOut += this.imapClient.getBytesOut();

            // update view (display/refresh)
            Main.getDisplay( this.main ).setCurrent(
                Main.getFolderCanvas( this.main ) );
            Main.getFolderCanvas( this.main ).drawTabs();
            Main.getFolderCanvas( this.main ).drawSelectedContent();
          }
        else if ( this.smtpClient != null )
          {
            Main.getSplashScreen( this.main ).setStatus( "\u041f\u043e\u0434\u043a\u043b. \u0438 \u0438\u0434\u0435\u043d\u0442." );
            // SMTP mode connects, sends at most one message, and disconnects before the traffic
            // counters are read. A null outgoingMessage still opens and closes a connection.
            this.smtpClient.connect( this.server, this.port, this.userName,
                this.password, this.useSsl );

            Main.getSplashScreen( this.main ).setStatus( "\u041f\u043e\u0441\u044b\u043b\u0430\u0435\u043c" );
            if ( this.outgoingMessage != null )
              {
                this.smtpClient.send( this.outgoingMessage );
              }

            Main.getSplashScreen( this.main ).setStatus( "\u041e\u0442\u043a\u043b\u044e\u0447\u0430\u0435\u043c\u0441\u044f" );
            // disconnect() clears running as well as sending QUIT and closing. Unlike the receive
            // branches, SMTP does not keep its session open.
            disconnect();

            // update traffic size
            this.main.bytesIn += this.smtpClient.getBytesIn();
            this.main.bytesOut += this.smtpClient.getBytesOut();

            // update view (display/refresh)
            Main.getDisplay( this.main ).setCurrent(
                Main.getPreviousScreen( this.main ) );
            // The confirmation dialog returns to Main's previous screen, the same one set just
            // before.
            Main.setDialog(
                this.main,
                new DialogCanvas( Main.getDisplay( this.main ),
                    Main.getPreviousScreen( this.main ), "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f",
                    "\u041f\u0438\u0441\u044c\u043c\u043e \u043e\u0442\u043e\u0441\u043b\u0430\u043d\u043e", Main.getSettings( this.main ).textSize,
                    Main.getSettings( this.main ).heightAdjust ) );
            Main.getDialog( this.main ).show();
          } 
        else
          {
            // With no client only the folder screen is shown.
            Main.getDisplay( this.main ).setCurrent(
                Main.getFolderCanvas( this.main ) );
          }
      }
    catch ( SecurityException e )
      {
        // SecurityException is caught as well, since the platform raises it when opening a
        // connection is not permitted.
        Main.setDialog( this.main, new DialogCanvas( Main.getDisplay( this.main ),
            Main.getPreviousScreen( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!",
            "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f: " + e.getMessage(),
            Main.getSettings( this.main ).textSize, Main.getSettings( this.main ).heightAdjust ) );
        Main.getDialog( this.main ).show();
        // The dialog is set up before disconnecting. Errors from the disconnect itself are dropped
        // there.
        disconnect();
      }
    catch ( IOException e )
      {
        Main.setDialog( this.main, new DialogCanvas( Main.getDisplay( this.main ),
            Main.getPreviousScreen( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!",
            "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0432\u043e\u0434\u0430/\u0432\u044b\u0432\u043e\u0434\u0430: " + e.getMessage(),
            Main.getSettings( this.main ).textSize, Main.getSettings( this.main ).heightAdjust ) );
        Main.getDialog( this.main ).show();
        disconnect();
      }
    catch ( MailException e )
      {
        Main.setDialog( this.main, new DialogCanvas( Main.getDisplay( this.main ),
            Main.getPreviousScreen( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!", e.getMessage(),
            Main.getSettings( this.main ).textSize, Main.getSettings( this.main ).heightAdjust ) );
        Main.getDialog( this.main ).show();
        disconnect();
      }
    // Always cleared when run() finishes, including after an error, so isRunning reports false
    // once the thread is done.
    this.running = false;
  } // thread ends

  /**
   * Receiving mode. usePop3Client chooses the full client, which supports the timestamp check.
   * Otherwise the simple client is used.
   */
  public ZMailClientThread(Main main, boolean usePop3Client, String server, int port,
      String userName, String password, boolean useSsl)
  {
    this.main = main;
    this.running = false;
    this.useSsl = false;
    this.server = server;
    this.port = port;
    this.userName = userName;
    this.password = password;
    this.useSsl = useSsl;
    // Each thread object gets its own connection, shared by the one client created below.
    this.connection = new MailConnection();
    this.pop3Client = null;
    this.smtpClient = null;
    this.imapClient = null;
    // choose the full pop3 client or the simple one
    if (usePop3Client)
      {
        this.pop3Client = new Pop3Client(this.connection);
      }
    else
      {
        this.imapClient = new ImapClient(this.connection);
      }
    // Folder names are the selected account's list entry with a fixed prefix, so each account has
    // its own three folders. The account list must have a valid selection when this object is
    // built.
    this.inboxFolder = ("inbox-"+Main.getAccountList(main).getString(
        Main.getAccountList(main).getSelectedIndex()));
    this.outboxFolder = ("outbox-"+Main.getAccountList(main).getString(
        Main.getAccountList(main).getSelectedIndex()));
    this.sentFolder = ("sent-"+Main.getAccountList(main).getString(
        Main.getAccountList(main).getSelectedIndex()));
  }

  /**
   * Sending mode. Only the SMTP client is created, and run() skips loading the local folders.
   */
  public ZMailClientThread(Main main, String server, int port, String userName,
		      String password, MailMessage outgoingMessage, boolean useSsl)
		  {
		    this.main = main;
		    this.running = false;
		    this.useSsl = false;
		    this.server = server;
		    this.port = port;
		    this.userName = userName;
		    this.password = password;
		    this.outgoingMessage = outgoingMessage;
		    this.useSsl = useSsl;
		    this.connection = new MailConnection();
		    this.pop3Client = null;
		    this.imapClient = null;
		    this.smtpClient = new SmtpClient(this.connection);
		    this.inboxFolder = ("inbox-"+Main.getAccountList(this.main).getString(
		        Main.getAccountList(this.main).getSelectedIndex()));
		    this.outboxFolder = ("outbox-"+Main.getAccountList(this.main).getString(
		        Main.getAccountList(this.main).getSelectedIndex()));
		    this.sentFolder = ("sent-"+Main.getAccountList(this.main).getString(
		        Main.getAccountList(this.main).getSelectedIndex()));
		  }

  /**
   * No client and no connection settings are set. run() then only shows the folder screen.
   */
  public ZMailClientThread(Main main)
  {
    // No connection is created. disconnect() then finds no client and only clears running.
    this.main = main;
    this.running = false;
    this.useSsl = false;
    this.inboxFolder = ("inbox-"+Main.getAccountList(main).getString(
        Main.getAccountList(main).getSelectedIndex()));
    this.outboxFolder = ("outbox-"+Main.getAccountList(main).getString(
        Main.getAccountList(main).getSelectedIndex()));
    this.sentFolder = ("sent-"+Main.getAccountList(main).getString(
        Main.getAccountList(main).getSelectedIndex()));
    this.pop3Client = null;
    this.smtpClient = null;
    this.imapClient = null;
  }

  /**
   * Called after run() on the same object. It reuses the connected client and the server id list
   * that run() filled. messageNumber is the index in the stored inbox list.
   */
  public final void showMessage( int messageNumber )
    {
      // in this thread, only the message body is fetched from the server when
      // required
      this.running = true;

      // And mark messages deleted when activated in the settings
      // load the complete message
      MailMessage message = Main.getSettings( this.main ).loadMail( this.inboxFolder,
          messageNumber );

      // try to fetch if necessary
      Main.getSplashScreen( this.main ).setStatus( "\u0417\u0430\u0433\u0440. \u043f\u0438\u0441\u044c\u043c\u043e" );
      // Type 1 marks a message whose body is not held locally. Any other type is shown straight
      // from storage without contacting the server.
      if ( message.getType() == 1 )
        {
          // the message body is probably not fetched yet.
          // determine the mail index on the server
          int serverIndex = serverIndexOf( messageNumber );
          // serverIndex is -1 when the stored uid is not in the server id list, for example when
          // its UIDL failed or the sync stopped before reading it.
          if ( serverIndex > -1 )
            {
              // found the message on the server
              try
                {
                  if ( this.pop3Client != null )
                    {

                      // running is cleared before the fetch rather than after it, so nothing that
                      // polls isRunning waits on this call.
                      this.running = false;
                      message = this.pop3Client.fetchMessage( serverIndex );
                      // The deleteFromServer setting makes viewing a message also delete it on the
                      // server, right after its body is fetched.
                      if ( ( Main.getSettings( this.main ).deleteFromServer ) )
                        {
                          // POP3 removes messages marked with DELE only at QUIT, so server indexes
                          // stay the same for the rest of the session.
                          this.pop3Client.deleteMessage( serverIndex );

                        }
                      // With the keepInPhone setting on, the full message replaces the stored header
                      // under the same local number and server uid.
                      if ( Main.getSettings( this.main ).keepInPhone )
                        {
                          Main.saveToFolderOf( this.main, this.inboxFolder, message,
                              messageNumber, this.pop3Client.getUid( serverIndex ) );
                        }

                      // update traffic size
                      this.main.bytesIn += this.pop3Client
                          .getBytesIn();
                      this.main.bytesOut += this.pop3Client
                          .getBytesOut();

                    } else if ( this.imapClient != null )
                    {
                      this.running = false;
                      message = this.imapClient.fetchMessage( serverIndex );
                      if ( ( Main.getSettings( this.main ).deleteFromServer ) )
                        {
                          this.imapClient.deleteMessage(serverIndex);
                        }
                      if ( Main.getSettings( this.main ).keepInPhone )
                        {
                          Main.saveToFolderOf( this.main, this.inboxFolder, message,
                              messageNumber,
                              this.imapClient.getUid( serverIndex ) );
                        }

                      // update traffic size
                      this.main.bytesIn += this.imapClient
                          .getBytesIn();
                      this.main.bytesOut += this.imapClient
                          .getBytesOut();
                    }

                }
              catch ( IOException e )
                {
                  // oops - an error occurred while loading the message
                  Main.setDialog(
                      this.main,
                      new DialogCanvas( Main.getDisplay( this.main ),
                          Main.getFolderCanvas( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!",
                          "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0432\u043e\u0434\u0430\\\u0432\u044b\u0432\u043e\u0434\u0430: " + e.getMessage(),
                          Main.getSettings( this.main ).textSize, Main.getSettings(
                              this.main ).heightAdjust ) );
                  Main.getDialog( this.main ).show();
                  // A null message skips the display step below, so a failed fetch leaves the list
                  // unchanged.
                  message = null;
                  this.running = false;
                }
              catch ( MailException e )
                {
                  // oops - an error occurred while loading the message
                  Main.setDialog( this.main, new DialogCanvas( Main.getDisplay( this.main ),
                      Main.getFolderCanvas( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!", e.getMessage(),
                      Main.getSettings( this.main ).textSize, Main.getSettings( this.main )
                          .heightAdjust ) );

                  Main.getDialog( this.main ).show();
                  message = null;
                  this.running = false;
                }
            }
          else
            {
              // the message is missing on the server...
              Main.setDialog(
                  this.main,
                  new DialogCanvas( Main.getDisplay( this.main ),
                      Main.getFolderCanvas( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!",
                      "\u041f\u0438\u0441\u044c\u043c\u043e \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435.",
                      Main.getSettings( this.main ).textSize, Main.getSettings( this.main )
                          .heightAdjust ) );

              Main.getDialog( this.main ).show();
              this.running = false;
              // Returns early, so the display step and the garbage collection call are skipped.
              return;
            }
        }

      // message is the stored copy when its type is not 1, or else the fetched one. It is null
      // only after a fetch error.
      if ( message != null )
        {
          // update view (display/refresh)
          this.running = false;
          // The fetched message takes the place of the selected row, which stays selected.
          int row = Main.getFolderCanvas( this.main ).getTab(
              Main.getFolderCanvas( this.main ).selectedIndex ).view.selected;
          // The row is read from the selected tab, but only tab 0, the inbox, is changed. This
          // assumes the inbox tab is the selected one.
          Main.getFolderCanvas( this.main ).getTab( 0 ).view.removeItem( row );
          // Inserting at the same row keeps the list order.
          Main.addMessageAt( this.main, message, Main.getFolderCanvas( this.main )
              .getTab( 0 ), "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435", row );
          Main.getFolderCanvas( this.main ).getTab( 0 ).view.select( row );
          Main.showMessageOf( this.main, message );
        }

      // trigger gc
      System.gc();
    }

  /**
   * The server index of the inbox mail stored at messageNumber, found from its uid in the phone;
   * -1 when the server does not hold it.
   */
  public final int serverIndexOf( int messageNumber )
    {
      // Needs the server id list filled by run() and a messageNumber within the stored inbox list.
      // An index past its end throws ArrayIndexOutOfBoundsException.
      return Main.indexOfStringIn( this.main, Main.getSettings( this.main ).listMails(
          this.inboxFolder )[ messageNumber ], Main.getServerMessageIds( this.main ) );
    }

  /**
   * messageNumber is passed straight to the client as a server index: serverIndexOf gives the
   * one of a stored mail.
   */
  public final void deleteMessage( int messageNumber )
    {
      // this thread handles all operations which need a connection to the
      // server
      // marks the selected message as deleted on the server
      this.running = true;

      // The delete reaches the server only through a client that run() connected. With no client
      // set, nothing is sent.
      try
        {
          // delete the message
          if ( this.pop3Client != null )
            {
              // For POP3 the message is only marked now and removed at QUIT, so the indexes of the
              // other messages do not shift in this session.
              this.pop3Client.deleteMessage( messageNumber );

              // update traffic size
              this.main.bytesIn += this.pop3Client
                  .getBytesIn();
              this.main.bytesOut += this.pop3Client
                  .getBytesOut();
            }
          else if ( this.imapClient != null )
            {
              this.imapClient.deleteMessage( messageNumber );

              // update traffic size
              this.main.bytesIn += this.imapClient
                  .getBytesIn();
              this.main.bytesOut += this.imapClient
                  .getBytesOut();
            }
        }
      catch ( IOException e )
        {
          // oops - an error occurred while deleting the message
          Main.setDialog(
              this.main,
              new DialogCanvas( Main.getDisplay( this.main ),
                  Main.getFolderCanvas( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!",
                  "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u0432\u043e\u0434\u0430\\\u0432\u044b\u0432\u043e\u0434\u0430: " + e.getMessage(),
                  Main.getSettings( this.main ).textSize, Main.getSettings( this.main )
                      .heightAdjust ) );
          Main.getDialog( this.main ).show();
        }
      catch ( MailException e )
        {
          // oops - an error occurred while deleting the message
          Main.setDialog( this.main, new DialogCanvas( Main.getDisplay( this.main ),
              Main.getFolderCanvas( this.main ), "\u041e\u0448\u0438\u0431\u043a\u0430!", e.getMessage(),
              Main.getSettings( this.main ).textSize, Main.getSettings( this.main )
                  .heightAdjust ) );

          Main.getDialog( this.main ).show();
        }
      // running is cleared whether the delete succeeded or ended in an error dialog.
      this.running = false;
      // trigger gc
      System.gc();
    }

  /**
   * Closes every client that is set. The catches end the whole attempt, so an exception from the
   * first client means the later clients are not closed. Errors are dropped without a dialog.
   */
  public final void disconnect()
    {
      // disconnect the client
      this.running = false;
      // running is cleared before closing starts, so the sync loops stop at their next check even
      // if a close fails.
      try
        {
          if ( this.pop3Client != null )
            {
              // disconnect pop3 if running
              this.pop3Client.disconnect();
            }
          if ( this.imapClient != null )
            {
              // disconnect simple pop3 if running
              this.imapClient.disconnect();
            }
          if ( this.smtpClient != null )
            {
              // disconnect smtp, if running
              this.smtpClient.disconnect();
            }
        }
      catch ( IOException e )
        {
        }
      catch ( MailException e )
        {
        }
      System.gc();
    } // disconnect

  /**
   * Accessor used from outside to poll the flag. Setting it to false through setRunning
   * stops the sync loops in run() at their next iteration.
   */
  public boolean isRunning()
    {
      return this.running;
    }

  public void setRunning( boolean running )
    {
      // running is volatile, so a value set here from another thread is seen by the loops in run()
      // at their next check.
      this.running = running;
    }
}
