/*
 * Builds the main Swing window that runs configured transports either on demand or on a repeating
 * countdown, optionally living in the system tray. The constructor parses the configuration,
 * creates the logger and database set, then lays out the UI with one checkbox per transport. The
 * toggle button starts or stops a one-second Swing timer whose ticks count down the interval shown
 * in the progress bar. When the countdown passes the interval, or Do now! is pressed,
 * actionScheduler stops the timer, runs each checked transport in turn, updates the shared
 * counters and restarts the timer if it had been running. In tray mode, tray clicks and the
 * window's close button hide or show the frame instead of exiting.
 */
package infinite.transnet;

import com.borland.jbcl.layout.BoxLayout2;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.fenvidor.gui.AboutPanel;
import com.fenvidor.gui.EncodePassDialog;

import infinite.transnet.parsers.ConfigData;
import infinite.transnet.parsers.ConfigParser;
import infinite.transnet.transmitter.db.Databases;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import snoozesoft.systray4j.SubMenu;
import snoozesoft.systray4j.SysTrayMenu;
import snoozesoft.systray4j.SysTrayMenuEvent;
import snoozesoft.systray4j.SysTrayMenuIcon;
import snoozesoft.systray4j.SysTrayMenuItem;
import snoozesoft.systray4j.SysTrayMenuListener;

public class FrmMain extends JFrame implements ActionListener, SysTrayMenuListener
{
           /**
            * Filled by ConfigParser in the constructor; it supplies the transports, interval,
            * autostart, autoexit and tray mode that the rest of the frame reads.
            */
           public ConfigData conf = new ConfigData();
   /**
    * Created only when the configuration parses; it writes into txaLog.
    */
   public         Logger logger;
             /**
              * Totals shown in the progress bar's border by updateStatus: loopCount counts calls
              * to actionScheduler, okCount adds up documents processed rather than transports, and
              * errCount counts caught exceptions.
              */
             long loopCount = 0;
             long okCount = 0;
             long errCount = 0;
             long warnCount = 0;
             /**
              * timSchedulerCycle counts one-second ticks since the timer last started;
              * timSchedulerDelay is the interval in seconds it counts toward, set by
              * reinitScheduler.
              */
             int  timSchedulerCycle = 0;
             int  timSchedulerDelay = 0;
             /**
              * Ticks every 1000 ms; its listener is attached in jbInit, so ticks do nothing before
              * jbInit has run.
              */
             javax.swing.Timer timScheduler = new javax.swing.Timer(1000, null);

    JPanel contentPaneMain;
    BorderLayout borderLayoutMain = new BorderLayout();
    JProgressBar jprbDelay = new JProgressBar();
    JPanel jPanelOpt = new JPanel();
    JPanel jPanelLog = new JPanel();
    Border border1;
    BorderLayout borderLayout1 = new BorderLayout();
    TextArea txaLog = new TextArea();
    BoxLayout2 boxLayout21 = new BoxLayout2();
    Border border2;
    Border border3;
    Border border4;
    TitledBorder titledBorder1;
    Border border5;
    JPanel jPanelHead = new JPanel();
    JToolBar jPanelCmd = new JToolBar();
    GridLayout gridLayout1 = new GridLayout();
    JPanel jPanel3 = new JPanel();
    TextField txtDelay = new TextField();
    JLabel jLabel2 = new JLabel();
    JPanel jPanel4 = new JPanel();
    JToggleButton jtbtnSwitch = new JToggleButton();
    JButton jbtnDoNow = new JButton();
    JLabel jLabel1 = new JLabel();
    TitledBorder titledBorder2;
    GridLayout gridLayout2 = new GridLayout();
    GridLayout gridLayout3 = new GridLayout();
    Border border6;
    Border border7;
    BorderLayout borderLayout2 = new BorderLayout();
    VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
    Border border8;
    TitledBorder titledBorder3;
    JScrollPane jScrollPaneOpt = new JScrollPane();
    JToolBar jToolBarOpt = new JToolBar();
    Border border9;
            /**
             * Holds one JCheckBox per transport, in the order actionScheduler processes them; each
             * box's action command is the transport id used to look the transport up again.
             */
            Vector cmds = new Vector();
    JMenuBar menuMainBar = new JMenuBar();
           /**
            * Stays null if the configuration fails to parse.
            */
           Databases databases = null;

           JMenu menuFile = new JMenu();
             JMenuItem menuFileExit = new JMenuItem();
             JMenu menuOper = new JMenu();
             JMenuItem menuOperConfig = new JMenuItem();
             JMenuItem menuOperPasswords = new JMenuItem();
    JMenu menuHelp = new JMenu();
      JMenuItem menuHelpAbout = new JMenuItem();


    /**
     * Index 0 is the idle state and index 1 the busy state; setSysTrayWorking takes the same index
     * from both arrays.
     */
    private static final String toolTips[] =
    {
        "TransNet (sleeping)", "TransNet (working)",
    };
    static final SysTrayMenuIcon icons[] =
    {
        new SysTrayMenuIcon("icons/transnet"), new SysTrayMenuIcon("icons/transnet_working")
    };
    /**
     * Null unless tray mode is on; setSysTrayWorking checks for that before touching it.
     */
    SysTrayMenu menu;
    int currentIndexIcon;
    int currentIndexTooltip;

    //Construct the frame
    public FrmMain(String configFilePath)
    {
      System.out.println(AppTransNet.APP_INFO_VERSION);
      System.out.println(configFilePath);
      try
      {
        // A failure to set the system look and feel is ignored, and Swing keeps its default.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }catch(Exception e) {}

      try
      {
           ConfigParser cp = new ConfigParser(conf, configFilePath);
           // On a parse failure only the error text is printed: no logger, databases or components
           // are built, so the frame stays empty.
           if (!cp.parse())
           {
               System.out.println("Error during reading configuration file:\n" + configFilePath + "\n" + cp.errDesc);

           }
           else
           {
               logger = new Logger(txaLog, conf);
               databases = new Databases(conf.getDatabases());
               logger.writeInfo("TransNet", "Start. Java version: "+System.getProperty("java.version")+" "+System.getProperty("java.vendor")+". "+AppTransNet.APP_INFO_VERSION+" Config: "+configFilePath, true, false);
               // Lets window events reach processWindowEvent, which handles the close button.
               enableEvents(AWTEvent.WINDOW_EVENT_MASK);
               try
               {
                   jbInit();
                   // The tray menu is built only in tray mode; otherwise menu stays null.
                   if (conf.runInTray) prepareSysTrayMenu();
               }
               catch (Exception e)
               {
                   e.printStackTrace();
                   // Any exception while building the UI ends the JVM with status -2.
                   System.exit(-2);
               }
           }
      }
      catch (Exception e)
      {
          e.printStackTrace();
          System.exit(-2);
      }
    }

    /**
     * Hides the frame again when tray mode is set, leaving the tray icon's Show/hide item or a
     * left click as the way to bring it back.
     */
    public void afterShow()
    {
      //Show or not window if it runs in tray.
    if (conf.runInTray) setVisible(false);
    }


    /**
     * Called with true at the start of actionScheduler and with false at its end; without a tray
     * menu only the indexes change.
     */
    private void setSysTrayWorking(boolean isWorking)
    {
           if (isWorking)
           {currentIndexTooltip=1;currentIndexIcon=1;}
           else
           {currentIndexTooltip=0;currentIndexIcon=0;}
               if (menu!=null)
               {
               menu.setIcon(icons[currentIndexIcon]);
               menu.setToolTip(toolTips[currentIndexTooltip]);
               }
    }

    //Events actions
    public void actionPerformed(ActionEvent e)
    {
         // Only the "Do now!" command is acted on; any other command is ignored.
         if (e.getActionCommand().equals("Do now!")) jbtnDoNow_actionPerformed();
    }
    public void menuItemSelected(SysTrayMenuEvent e)
    {
        // "exit" quits; every other tray command, including "show/hide", toggles the frame's
        // visibility through iconLeftClicked.
        if (e.getActionCommand().equals("exit"))
        System.exit(0);
        else iconLeftClicked(e);
    }
    public void iconLeftClicked(SysTrayMenuEvent e)
    {
        setVisible(!isVisible());
    }
    public void iconLeftDoubleClicked(SysTrayMenuEvent e)
    {
    }

    /**
     * Builds the tray menu: Exit, a separator, Show/hide and an Actions submenu holding a disabled
     * Do now! item.
     */
    void prepareSysTrayMenu()
    {
       // Listeners go on both icons because setSysTrayWorking swaps between them, and clicks must
       // work on whichever one is showing.
       icons[0].addSysTrayMenuListener(this);
       icons[1].addSysTrayMenuListener(this);

       SysTrayMenuItem subItemDoNow = new SysTrayMenuItem("Do now!", "Do now!");
       subItemDoNow.addSysTrayMenuListener(this);
       subItemDoNow.setEnabled(false);

       Vector itemsActions = new Vector();
       itemsActions.add(subItemDoNow);
       SubMenu subMenuActions = new SubMenu("Actions", itemsActions);

       SysTrayMenuItem itemExit = new SysTrayMenuItem("Exit", "exit");
       itemExit.addSysTrayMenuListener(this);

       SysTrayMenuItem itemSH = new SysTrayMenuItem("Show/hide", "show/hide");
       itemSH.addSysTrayMenuListener(this);

       // The menu starts with the idle icon and tooltip.
       menu = new SysTrayMenu(icons[0], toolTips[0]);
       menu.addItem(itemExit);
       menu.addSeparator();
       menu.addItem(itemSH);
       menu.addItem(subMenuActions);
    }


    /**
     * Copies the enumeration into a vector so it can be walked backwards, so the checkboxes, and
     * the run order kept in cmds, are the reverse of the configuration's order: transports A, B, C
     * give boxes C, B, A.
     */
    private void initJchbCmds()
    {
      Enumeration en = conf.enumerateTransports();
      Vector ts = new Vector();

      while (en.hasMoreElements())
      {
             Transport t = (Transport)en.nextElement();
             ts.add(t);
      }

      for (int i=ts.size()-1; i>=0; i--)
      {
             Transport t = (Transport)ts.get(i);
             JCheckBox jchb = new JCheckBox();
             insertNewJchbCmd(jchb, t);
             cmds.add(jchb);
      }
    }

    /**
     * Adds the box to the transport list. A transport that is not visible is never selected, so
     * actionScheduler skips it even when checked in the configuration. A disabled one keeps its
     * checked state and still runs if selected.
     */
    private void insertNewJchbCmd(JCheckBox jchb, Transport t)
    {
      jchb.setText("["+t.getId()+"] "+t.getName());
      jchb.setCursor(new Cursor(Cursor.HAND_CURSOR));
      jchb.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
      jchb.setMaximumSize(new Dimension(500, 20));
      jchb.setMinimumSize(new Dimension(500, 20));
      jchb.setPreferredSize(new Dimension(500, 20));
      // The id is the key that actionScheduler passes to conf.getTransport.
      jchb.setActionCommand(t.getId());
      jchb.setSelected(t.isChecked() && t.isVisible());
      jchb.setEnabled(t.isEnabled());
      jchb.setVisible(t.isVisible());
      jToolBarOpt.add(jchb, null);
    }

    //Component initialization
    private void jbInit() throws Exception
    {
        setJMenuBar(menuMainBar);
        menuMainBar.add(menuFile);
        menuFile.setText("File");
        menuFile.add(menuFileExit);
        menuFileExit.setText("Exit");
        menuMainBar.add(menuOper);
        menuOper.setText("Operations");
        menuOper.add(menuOperPasswords);
        menuOperPasswords.setText("Password encoding");
        menuMainBar.add(menuHelp);
        menuHelp.setText("Help");
        menuHelp.add(menuHelpAbout);
        menuHelpAbout.setText("About");
        menuFileExit.addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            menuFileExit_actionPerformed();
          }
        }
        );
        menuOperPasswords.addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            menuOperPassword_actionPerformed();
          }
        }
        );
        menuOperConfig.addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            menuOperConfig_actionPerformed();
          }
        }
        );
        menuHelpAbout.addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            menuHelpAbout_actionPerformed();
          }
        }
        );

        contentPaneMain = (JPanel) this.getContentPane();
        border1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),"Todo transports: ");
        border2 = BorderFactory.createCompoundBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140)),BorderFactory.createEmptyBorder(2, 5, 2, 5));
        border3 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140)),"");
        border4 = BorderFactory.createEmptyBorder();
        titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(178, 178, 178)),"Diagn info:");
        border5 = BorderFactory.createMatteBorder(4, 4, 4, 4, Color.red);
        titledBorder2 = new TitledBorder("");
        border6 = BorderFactory.createEmptyBorder(0, 0, 0, 3);
        border7 = BorderFactory.createEmptyBorder(0, 3, 0, 0);
        border8 = BorderFactory.createEmptyBorder(-5, 0, 0, 0);
        titledBorder3 = new TitledBorder(BorderFactory.createEmptyBorder(-5, 0, 0, 0),"");
        border9 = BorderFactory.createEmptyBorder(0, 10, 0, 0);

        // titledBorder3 becomes the progress bar's border, and its title carries the counters.
        titledBorder3.setTitleJustification(TitledBorder.CENTER);
        titledBorder3.setTitleFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 10));
        // Must come after titledBorder3 is created, because updateStatus sets its title.
        updateStatus();
        contentPaneMain.setLayout(borderLayoutMain);
        this.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
        this.setSize(new Dimension(628,260));
        this.setTitle("TransNet: "+conf.name);
        jprbDelay.setBorder(titledBorder3);
        jprbDelay.setSize(600, 20);
        jprbDelay.setMinimum(0);
        // The maximum of 30 lasts only until reinitScheduler sets it to the real interval.
        jprbDelay.setMaximum(30);
        jprbDelay.setString("wynnczony");
        jprbDelay.setStringPainted(true);
        jPanelOpt.setLayout(borderLayout1);
        jPanelLog.setLayout(boxLayout21);
        jPanelCmd.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        jPanelCmd.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);
        jPanelCmd.setBorder(border3);
        jPanelCmd.setToolTipText("");
        jPanelCmd.setFloatable(false);
        jPanelCmd.setLayout(verticalFlowLayout1);
        jPanelHead.setLayout(gridLayout1);
        // The initial interval comes from the configuration; the text is clamped into range only
        // when focus leaves the field or getDelay reads it.
        txtDelay.setText(Integer.toString(conf.interval));
        txtDelay.addFocusListener(new java.awt.event.FocusAdapter()
        {
          public void focusLost(FocusEvent e)
          {
            txtDelay_focusLost();
          }
        });
        jLabel2.setText(" s.");
        jtbtnSwitch.setMargin(new Insets(2, 5, 2, 5));
        jtbtnSwitch.setBackground(Color.red);
        jtbtnSwitch.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        jtbtnSwitch.setForeground(Color.white);
        jtbtnSwitch.setText("Stoped");
        // This item listener is what actually starts and stops the countdown; the change listener
        // added below calls an empty method.
        jtbtnSwitch.addItemListener(new java.awt.event.ItemListener()
        {
          public void itemStateChanged(ItemEvent e)
          {
            jtbtnSwitch_itemStateChanged();
          }
        });
        // No item event fires here, because the button starts out unselected. At the end of jbInit an
        // autostart value of true does fire this listener, so the scheduler starts.
        jtbtnSwitch.setSelected(false);
        jtbtnSwitch_stateChanged();
        jtbtnSwitch.addChangeListener(new javax.swing.event.ChangeListener()
        {
          public void stateChanged(ChangeEvent e)
          {
            jtbtnSwitch_stateChanged();
          }
        }
        );
        jbtnDoNow.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 11));
        jbtnDoNow.setMaximumSize(new Dimension(89, 25));
        jbtnDoNow.setMinimumSize(new Dimension(89, 25));
        jbtnDoNow.setPreferredSize(new Dimension(89, 25));
        jbtnDoNow.setMargin(new Insets(2, 2, 2, 2));
        jbtnDoNow.setText("Do now!");
        jbtnDoNow.addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            jbtnDoNow_actionPerformed();
          }


        });
        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("Interval: ");
        jPanel4.setLayout(gridLayout2);
        jPanel3.setLayout(gridLayout3);
        // From here on, each timer tick calls timScheduler_actionPerformed.
        timScheduler.addActionListener(new java.awt.event.ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            timScheduler_actionPerformed();
          }
        }
        );

        txaLog.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));

       txaLog.setLocale(java.util.Locale.getDefault());

        // The vertical, non-floating toolbar holds the transport checkboxes inside a scroll pane
        // that scrolls only vertically.
        jToolBarOpt.setOrientation(SwingConstants.VERTICAL);
        jToolBarOpt.setBorder(border9);
        jToolBarOpt.setFloatable(false);
        jScrollPaneOpt.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneOpt.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
           jPanelHead.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
           jPanelHead.setMinimumSize(new Dimension(400, 80));
           jPanelHead.setPreferredSize(new Dimension(400, 80));
         // The progress bar goes at the bottom, the log in the centre, and the head panel at the
         // top with the transport list on the left and the controls on the right.
         contentPaneMain.add(jprbDelay, BorderLayout.SOUTH);
        contentPaneMain.add(jPanelOpt, BorderLayout.WEST);
        contentPaneMain.add(jPanelLog, BorderLayout.CENTER);
        jPanelLog.add(txaLog, null);
        contentPaneMain.add(jPanelHead,  BorderLayout.NORTH);
        jPanel4.add(jtbtnSwitch, null);
        jPanel4.add(jbtnDoNow, null);
        jPanelCmd.add(jPanel4, null);
        jPanelCmd.add(jPanel3, null);
        jPanel3.add(jLabel1, null);
        jPanel3.add(txtDelay, null);
        jPanel3.add(jLabel2, null);
        jPanelHead.add(jScrollPaneOpt, null);
        jScrollPaneOpt.getViewport().add(jToolBarOpt, null);
        jPanelHead.add(jPanelCmd, null);


        initJchbCmds();
        // With autostart true, selecting fires the item listener, which sets up and starts the
        // countdown; with false the state does not change, so nothing starts.
        jtbtnSwitch.setSelected(conf.autostart);
        jtbtnSwitch_stateChanged();
    }

    //Overridden so we can exit (or hide to tray) when window is closed
    protected void processWindowEvent(WindowEvent e)
    {
      // The superclass call applies the frame's default close operation first; then tray mode
      // keeps the window hidden, while otherwise the JVM exits.
      super.processWindowEvent(e);
      if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
        if (conf.runInTray) setVisible(false);
        else System.exit(0);
      }
    }

    /**
     * Runs the transports at once, along the same path as a finished countdown.
     */
    void jbtnDoNow_actionPerformed()
    {
       actionScheduler();
    }

    /**
     * Selected: relabel and recolour the button, reset the countdown from the current interval
     * field and start the timer. Unselected: relabel and recolour it, then stop the timer.
     */
    void jtbtnSwitch_itemStateChanged()
    {
        if (jtbtnSwitch.isSelected())
        {
          jtbtnSwitch.setText("Started");
          jtbtnSwitch.setBackground(new Color(0,128,128));
          jtbtnSwitch.setForeground(Color.white);
          this.reinitScheduler();
          this.startScheduler();
        }
      else
        {
          jtbtnSwitch.setText("Stoped");
          jtbtnSwitch.setBackground(Color.red);
          jtbtnSwitch.setForeground(Color.white);
          this.stopScheduler();
        }
    }

    void jtbtnSwitch_stateChanged()
    {
    }


            /**
             * Parses the interval field as base 10, falls back to 30 on bad text and clamps to
             * 5..3600 seconds. For example, "2" gives 5, "abc" gives 30 and "9999" gives 3600.
             */
            public int getDelay()
            {
              int defDelay = 30;
              int tmpi = 0;
              try{tmpi = Integer.parseInt(txtDelay.getText().trim(), 10);}
              catch(NumberFormatException ex){tmpi=defDelay;}
              if (tmpi<5) tmpi = 5;else if (tmpi>3600) tmpi=3600;
              return tmpi;
            }

           /**
            * Writes the clamped value back, so "2" shows as "5" and "x" as "30".
            */
           void txtDelay_focusLost()
           {
             txtDelay.setText(Integer.toString(getDelay(),10));
           }

           /**
            * Reads the interval afresh, so an edited field takes effect at the next start; the
            * bar's range becomes 0..interval.
            */
           private void reinitScheduler()
           {
            timSchedulerCycle = 0;
            timSchedulerDelay = getDelay();
            jprbDelay.setMinimum(0);
            jprbDelay.setMaximum(timSchedulerDelay);
            jprbDelay.setValue(0);
            jprbDelay.setString("Sleeping: "+jprbDelay.getValue()+" s.");
           }

           /**
            * Fills the bar to the full interval, which the ticks then count down.
            */
           private void startScheduler()
           {
            jprbDelay.setValue(timSchedulerDelay);
            jprbDelay.setString("Sleeping: "+jprbDelay.getValue()+" s.");
            timSchedulerCycle = 0;
            timScheduler.start();
          }

          /**
           * The cycle is reset so a later start begins a fresh count.
           */
          private void stopScheduler()
           {
            jprbDelay.setValue(0);
            jprbDelay.setString("Stoped");
          timScheduler.stop();
            timSchedulerCycle = 0;
           }

        /**
         * With a delay of 30, ticks 1 to 30 show 29 down to 0 seconds, and tick 31 runs the
         * transports, so runs start about 31 seconds apart, measured from the end of the previous
         * run.
         */
        void timScheduler_actionPerformed()
        {
          timSchedulerCycle++;
          if ( timSchedulerCycle > timSchedulerDelay )
          {
               actionScheduler();
          }
          else
          {
            jprbDelay.setValue(timSchedulerDelay - timSchedulerCycle);
            jprbDelay.setString("Sleeping: "+jprbDelay.getValue()+" s.");
          }
        }

        private void updateStatus()
        {
          titledBorder3.setTitle("Total loops count: "+loopCount+"; ok: "+okCount+", errors: "+errCount+", warnings: "+warnCount+".");
        }

            /**
             * synchronized keeps a second call from another thread from overlapping a run in
             * progress.
             */
            private synchronized void actionScheduler() 
            {
                setSysTrayWorking(true);
    
                loopCount++;
                try 
                {
                    // Both buttons are disabled for the duration of the run so it cannot be
                    // started again from them.
                    jtbtnSwitch.setEnabled(false);
                    jbtnDoNow.setEnabled(false);
                    Cursor saveCur = getCursor();
                    contentPaneMain.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    String saveJprbString = jprbDelay.getString();
                    // The timer is stopped so no ticks count down while transports run; saveIsRun
                    // decides whether to restart it afterwards.
                    boolean saveIsRun = timScheduler.isRunning();
                    stopScheduler();
                    jprbDelay.setString("executing...");
                    // When called from the timer or a button, this runs on the event-dispatch
                    // thread, which cannot repaint until the method returns, so update paints the
                    // bar directly.
                    jprbDelay.update(jprbDelay.getGraphics());
    
                    logger.writeInfo("actionScheduler()", "Executing", "", false, false);
                    for (int i = 0; i < cmds.size(); i++)
                    {
                        JCheckBox jchb = (JCheckBox) cmds.get(i);
    
    
                                // Looked up by the id stored in the action command; only used when
                                // the box is selected.
                                Transport t = conf.getTransport(jchb.getActionCommand());
                                if (jchb.isSelected())
                                {
    
                                    setActiveCmd(jchb);
                                    int processedDocsCount = 0;
                                    try 
                                    {
                                        logger.writeInfo("TRANSPORT", t.describeTransport(), "", true, false);
                                        // Processes one transport, and the count read next is what
                                        // okCount adds.
                                        t.process(logger, conf, databases);
                                        processedDocsCount = t.getProcessedDocsCount();
                                        okCount += processedDocsCount;
                                        if (processedDocsCount==0)
                                            logger.writeInfo("TRANSPORT", "No files found.", t.describeTransport(), true, false);
                                        else
                                            logger.writeInfo("TRANSPORT", "Transmited files count: " + processedDocsCount+".", t.describeTransport(), true, true);
                                    }
                                    catch (Exception e) 
                                    {
                                        // A failing transport is counted and logged with its
                                        // description, and the loop goes on with the next box.
                                        errCount++;
                                        logger.writeError("TRANSPORT", e.getMessage(), t.describeTransport(), e, true, true);
                                    }
                                    // Restores the box's colours whether the transport succeeded
                                    // or failed.
                                    setInactiveCmd(jchb);
                                }
                    }
    
                        // With autoexit the JVM ends after the first full pass, before any restart
                        // or status update.
                        if (conf.autoexit)
                        {
                            System.exit(0);
                        }
                    resetActiveCmd();
                    if (saveIsRun)
                    {
                        // Restarting gives a full new interval counted from the end of this run.
                        reinitScheduler();
                        startScheduler();
                    }
                    else
                    {
                        // Otherwise the bar gets back the text it had before the run.
                        jprbDelay.setString(saveJprbString);
                    }
                    contentPaneMain.setCursor(saveCur);
                    jtbtnSwitch.setEnabled(true);
                    jtbtnSwitch.resetKeyboardActions();
                    jbtnDoNow.setEnabled(true);
                    jbtnDoNow.resetKeyboardActions();
                    updateStatus();
                } 
                catch (Exception e) 
                {
                  // Any exception outside a transport's own processing counts as one error.
                  errCount++;
                  logger.writeError("actionScheduler()", e, true, true);
                }
    
                // Reached after either the normal path or the outer catch.
                setSysTrayWorking(false);
            }


            /**
             * Highlights the running transport's box, scrolls it into view, shows its label in the
             * bar and logs it, painting each part at once for the same reason as in
             * actionScheduler.
             */
            private void setActiveCmd(JCheckBox jchb)
            {
              logger.printBreakLineToForm();
              String cmd = jchb.getText();
              jchb.setForeground(new Color(255, 255, 255));
              jchb.setBackground(new Color(58, 110, 165));
              jchb.update(jchb.getGraphics());
              Point pos = jchb.getLocation();
              // x is set to 0 so the list scrolls only vertically, bringing the box to the top.
              pos.x = 0;
              jScrollPaneOpt.getViewport().setViewPosition(pos);

              jScrollPaneOpt.update(jScrollPaneOpt.getGraphics());
              jPanelOpt.update(jPanelOpt.getGraphics());
              jprbDelay.setString(cmd);
              jprbDelay.update(jprbDelay.getGraphics());
              logger.writeInfo("actionScheduler()", cmd, "", false, false);
            }

            private void setInactiveCmd(JCheckBox jchb)
            {
              // A null background falls back to the look and feel's default.
              jchb.setBackground(null);
              jchb.setForeground(new Color(0, 0, 0));
              jchb.update(jchb.getGraphics());
              jScrollPaneOpt.update(jScrollPaneOpt.getGraphics());
              jPanelOpt.update(jPanelOpt.getGraphics());

            }

            private void resetActiveCmd()
            {
              logger.printBreakLineToForm();
              // Scrolls the transport list back to the top after a run.
              jScrollPaneOpt.getViewport().setViewPosition(new Point(0, 0));
            }



          void menuFileExit_actionPerformed()
          {
            // Exits at once, without asking.
            System.exit(0);
          }

          void menuOperConfig_actionPerformed()
          {
              // Opens the configuration dialog with this frame as its owner.
              DialogConfig dc = new DialogConfig(this);
              dc.setVisible(true);
          }

          void menuOperPassword_actionPerformed()
          {
              // Opens the password-encoding dialog with this frame as its owner.
              EncodePassDialog dp = new EncodePassDialog(this);
              dp.setVisible(true);
          }

          void menuHelpAbout_actionPerformed()
          {
              // The about panel shows the application version together with the running Java
              // version and vendor.
              AboutPanel aboutPanel = new AboutPanel(AppTransNet.APP_INFO_VERSION+", Java "+System.getProperty("java.version")+" "+System.getProperty("java.vendor"), "contact@vendor.example", "2003-2007");
              JOptionPane.showMessageDialog(this, aboutPanel , "About", JOptionPane.PLAIN_MESSAGE);
          }
}
