/*
 * Groups the UI managers used by the main activity into one holder, so callers fetch a manager
 * through a getter instead of creating their own. The constructor builds every manager at once,
 * each from the same MainActivity, and nothing in this class creates or replaces a manager
 * afterwards. The holder therefore owns exactly one instance of each of its twenty-four manager
 * types for its whole life. It does not wire managers to one another: none is passed to another
 * here, and the holder itself is handed to none of them. Any cooperation between managers happens
 * outside this class.
 */
package app.main.managers;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.managers.AuthManager;
import fi.albedor.simplejournal.ui.main.managers.BackButtonManager;
import fi.albedor.simplejournal.ui.main.managers.ContentFrameManager;
import fi.albedor.simplejournal.ui.main.managers.CustomTextViewInteractionHandler;
import fi.albedor.simplejournal.ui.main.managers.DrawerManager;
import fi.albedor.simplejournal.ui.main.managers.DriveSyncManager;
import fi.albedor.simplejournal.ui.main.managers.FABManager;
import fi.albedor.simplejournal.ui.main.managers.Fragments;
import fi.albedor.simplejournal.ui.main.managers.HomescreenManager;
import fi.albedor.simplejournal.ui.main.managers.ImportExportManager;
import fi.albedor.simplejournal.ui.main.managers.IntentManager;
import fi.albedor.simplejournal.ui.main.managers.JournalActionsManager;
import fi.albedor.simplejournal.ui.main.managers.MainMenuManager;
import fi.albedor.simplejournal.ui.main.managers.MainSearchManager;
import fi.albedor.simplejournal.ui.main.managers.ProManager;
import fi.albedor.simplejournal.ui.main.managers.RefreshManager;
import fi.albedor.simplejournal.ui.main.managers.RememberStateBehavior;
import fi.albedor.simplejournal.ui.main.managers.ScrambleManager;
import fi.albedor.simplejournal.ui.main.managers.ShortcutManager;
import fi.albedor.simplejournal.ui.main.managers.StatePersistenceManager;
import fi.albedor.simplejournal.ui.main.managers.ThemeManager;
import fi.albedor.simplejournal.ui.main.managers.ToolbarManager;
import fi.albedor.simplejournal.ui.main.managers.UIActionsManager;
import fi.albedor.simplejournal.ui.main.managers.ViewModelManager;

public class MainManagers {
    /**
     * One field per manager type, all set in the constructor and never reassigned in this class,
     * so repeated getter calls return the same object for as long as this holder lives. The fields
     * are not final, so that guarantee rests only on this class having no setters.
     */
    private ContentFrameManager contentFrameManager;
    private MainMenuManager mainMenuManager;
    private ViewModelManager viewModelManager;
    private DriveSyncManager driveSyncManager;
    private DrawerManager drawerManager;
    private RefreshManager refreshManager;
    private ShortcutManager shortcutManager;
    private JournalActionsManager journalActionsManager;
    private UIActionsManager uiActionsManager;
    private ImportExportManager importExportManager;
    private StatePersistenceManager statePersistenceManager;
    private AuthManager authManager;
    private ProManager proManager;
    private IntentManager intentManager;
    private BackButtonManager backButtonManager;
    private CustomTextViewInteractionHandler customTextViewInteractionHandler;
    private MainSearchManager mainSearchManager;
    private Fragments fragments;
    private FABManager fabManager;
    private ToolbarManager toolbarManager;
    private ScrambleManager scrambleManager;
    private RememberStateBehavior rememberStateBehavior;
    private ThemeManager themeManager;
    private HomescreenManager homescreenManager;

    /**
     * Managers are created in field order, from ContentFrameManager down to HomescreenManager, and
     * each gets only the activity. The holder never passes itself to them, so while these
     * constructors run a manager cannot reach its siblings through this object. If a manager's
     * constructor throws, the holder is never completed and the managers already built are simply
     * dropped. Adding a manager means adding a field, one line here and a getter; moving a line
     * here changes only the order in which the constructors run.
     */
    public MainManagers(MainActivity main) {
        this.contentFrameManager = new ContentFrameManager(main);
        this.mainMenuManager = new MainMenuManager(main);
        this.viewModelManager = new ViewModelManager(main);
        this.driveSyncManager = new DriveSyncManager(main);
        this.drawerManager = new DrawerManager(main);
        this.refreshManager = new RefreshManager(main);
        this.shortcutManager = new ShortcutManager(main);
        this.journalActionsManager = new JournalActionsManager(main);
        this.uiActionsManager = new UIActionsManager(main);
        this.importExportManager = new ImportExportManager(main);
        this.statePersistenceManager = new StatePersistenceManager(main);
        this.authManager = new AuthManager(main);
        this.proManager = new ProManager(main);
        this.intentManager = new IntentManager(main);
        this.backButtonManager = new BackButtonManager(main);
        this.customTextViewInteractionHandler = new CustomTextViewInteractionHandler(main);
        this.mainSearchManager = new MainSearchManager(main);
        this.fragments = new Fragments(main);
        this.fabManager = new FABManager(main);
        this.toolbarManager = new ToolbarManager(main);
        this.scrambleManager = new ScrambleManager(main);
        this.rememberStateBehavior = new RememberStateBehavior(main);
        this.themeManager = new ThemeManager(main);
        this.homescreenManager = new HomescreenManager(main);
    }

    /**
     * Each getter below returns the instance built in the constructor, with no lazy creation and
     * no null check, so a caller may keep the result instead of fetching it again.
     */
    public AuthManager getAuthManager() {
        return authManager;
    }

    public BackButtonManager getBackButtonManager() {
        return backButtonManager;
    }

    public CustomTextViewInteractionHandler getCustomTextViewInteractionHandler() {
        return customTextViewInteractionHandler;
    }

    public DrawerManager getDrawerManager() {
        return drawerManager;
    }

    public DriveSyncManager getDriveSyncManager() {
        return driveSyncManager;
    }

    /**
     * Named getFabManager although the type is FABManager; callers must use this spelling.
     */
    public FABManager getFabManager() {
        return fabManager;
    }

    /**
     * The Fragments instance is kept and returned in the same way as the other managers, even
     * though its name does not end in Manager.
     */
    public Fragments getFragments() {
        return fragments;
    }

    public ImportExportManager getImportExportManager() {
        return importExportManager;
    }

    public IntentManager getIntentManager() {
        return intentManager;
    }

    public JournalActionsManager getJournalActionsManager() {
        return journalActionsManager;
    }

    public MainMenuManager getMainMenuManager() {
        return mainMenuManager;
    }

    public MainSearchManager getMainSearchManager() {
        return mainSearchManager;
    }

    public RefreshManager getRefreshManager() {
        return refreshManager;
    }

    public ShortcutManager getShortcutManager() {
        return shortcutManager;
    }

    public StatePersistenceManager getStatePersistenceManager() {
        return statePersistenceManager;
    }

    public ThemeManager getThemeManager() {
        return themeManager;
    }

    /**
     * Returns the UIActionsManager; the getter name capitalises only the U of UI.
     */
    public UIActionsManager getUiActionsManager() {
        return uiActionsManager;
    }

    public ViewModelManager getViewModelManager() {
        return viewModelManager;
    }

    public ContentFrameManager getContentFrameManager() {
        return contentFrameManager;
    }

    public ProManager getProManager() {
        return proManager;
    }

    public ToolbarManager getToolbarManager() {
        return toolbarManager;
    }

    public ScrambleManager getScrambleManager() {
        return scrambleManager;
    }

    /**
     * RememberStateBehavior is held here as well, even though its name does not end in Manager.
     */
    public RememberStateBehavior getRememberStateBehavior() {
        return rememberStateBehavior;
    }

    public HomescreenManager getHomescreenManager() {
        return homescreenManager;
    }
}
