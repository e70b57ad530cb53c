/*
 * Runs a two-window mobile browser. It builds and configures Browser canvases from SettingsStore
 * values, attaches a tree of DataEntry menu items to them, and turns menu picks, special in-page
 * command URLs and LCDUI command presses into page loads, proxy-server POST commands or helper
 * screens. handleUrl maps command URLs onto handleMenuItem. handleMenuItem either acts on
 * currentPage directly or pushes a List, TextBox or Form whose commands come back through
 * commandAction. currentPage is the state every path reads; switching windows swaps it between
 * firstWindow and secondWindow. buildPage must run first, because it creates currentPage, its
 * cache and its menu.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

// 主控制类，负责管理浏览器的主要功能和用户交互
public final class BrowserController implements CommandListener {
    /**
     * Copied into currentPage.serverAddress on every buildPage. The loadPage and loadPageFull
     * calls below pass currentPage.serverAddress rather than this field, so a change here takes
     * effect only after a rebuild.
     */
    private String serverAddress = "proxy.example:18073"; // 服务器地址
    /**
     * Static so that the static copyText can raise alerts. It is assigned in the constructor and
     * shared by both windows and every helper screen created here.
     */
    public static Display display; // 显示管理对象
    /**
     * Every handler reads and writes this page. rebuildAllPages and the window switch repoint it
     * temporarily or permanently, so code holding an older reference may address the other window.
     */
    public Browser currentPage; // 当前浏览器页面
    /**
     * Non-null only while the welcome page opened by openNewWindow is showing. The closeItem
     * branch of handleMenuItem clears it and drops the reference.
     */
    private Browser tempPage = null; // 临时欢迎页面
    /**
     * Both window fields stay null until the first window switch. A null secondWindow is how the
     * code tells that only one window exists.
     */
    public Browser firstWindow = null; // 第一个窗口
    public Browser secondWindow = null; // 第二个窗口
    /**
     * Field initializers run before the constructor body, so quitItem and settingsItem already
     * exist when the constructor passes settingsItem as the parent of the system, photo and
     * account entries.
     */
    private DataEntry quitItem = new DataEntry("Exit", 4, 7, null, "q"); // 退出项
    private DataEntry settingsItem = new DataEntry("Installed", 4, 6, null, "s"); // 设置项
    /**
     * handleMenuItem identifies entries by reference (==). Swapping any of these fields for a new
     * DataEntry would detach it from its branch.
     */
    public DataEntry systemItem; // 系统项
    public DataEntry photoItem; // 照片项
    public DataEntry closeItem; // 关闭项
    public DataEntry accountItem; // 账户项
    private DataEntry cellPhoneItem; // 手机项
    public DataEntry transmissionItem; // 传输项
    public DataEntry smsItem; // 短信项
    public DataEntry colorMessageItem; // 彩信项
    public DataEntry emailItem; // 邮件项
    public DataEntry backgroundItem; // 后台运行项
    public DataEntry toggleItem; // 切换项
    private DataEntry toolItem; // 工具项
    public DataEntry replicationItem; // 复制项
    public DataEntry pageAttributesItem; // 页面属性项
    public DataEntry removalItem; // 移除项
    public DataEntry downloadItem; // 下载项
    public DataEntry keepSiteItem; // 保留站点项
    public DataEntry preservationItem; // 保存站点项
    public DataEntry enlargePhotoItem; // 放大照片项
    public DataEntry searchItem; // 搜索项
    public DataEntry helpItem; // 帮助项
    private DataEntry navigationItem; // 导航项
    public DataEntry refreshItem; // 刷新项
    public DataEntry backItem; // 后退项
    public DataEntry forwardItem; // 前进项
    public DataEntry collectionsItem; // 收藏项
    public DataEntry switchWindowItem; // 切换窗口项
    private DataEntry openItem; // 打开项
    public DataEntry addressItem; // 地址项
    public DataEntry bookmarkItem; // 书签项
    public DataEntry siteItem; // 站点项
    public DataEntry recommendationItem; // 推荐项
    public DataEntry homePageItem; // 主页项
    public DataEntry stopItem; // 停止项
    private DataEntry choiceItem; // 选择项
    private DataEntry menuItem; // 菜单项
    private DataEntry canceledItem; // 取消项
    private DataEntry uploadItem; // 上传项
    private DataEntry downloadFavItem; // 下载收藏项
    private Command enlargeOkCommand; // 放大确认命令
    private Command enlargeCancelCommand; // 放大取消命令
    private List enlargeList; // 放大列表
    private Command replicationOkCommand; // 复制确认命令
    private Command replicationCancelCommand; // 复制取消命令
    private List replicationList; // 复制列表
    private Command removeOkCommand; // 移除确认命令
    private Command removeCancelCommand; // 移除取消命令
    private List removeList; // 移除列表
    private Command photoCancelCommand; // 照片取消命令
    private Command photoOkCommand; // 照片确认命令
    private List photoList; // 照片列表
    private TextBox preservationBox; // 保存文本框
    private Command preservationOkCommand; // 保存确认命令
    private Command preservationCancelCommand; // 保存取消命令
    private Command searchCancelCommand; // 搜索取消命令
    private Command searchOkCommand; // 搜索确认命令
    private TextBox searchBox; // 搜索文本框
    /**
     * Filled by applyColors from the theme table row for SettingsStore.skinIndex. Being static,
     * one theme applies to both windows.
     */
    public static int[] colors; // 颜色数组
    /**
     * When non-null, the send form leaves out its source choice group, and sendOkCommand uses this
     * string as the url parameter. Both a send and a cancel reset it to null.
     */
    public String presetSendUrl; // 预设的发送内容
    private Command sendCancelCommand; // 发送取消命令
    /**
     * Captured when the send form is built, so that moving the page selection afterwards does not
     * change which image URL is sent.
     */
    private String selectedImageUrl; // 选中图片的地址
    private Form sendForm; // 发送表单
    private ChoiceGroup sendChoices; // 发送选择组
    private TextField phoneField; // 电话字段
    private TextField textField; // 文本字段
    private Command sendOkCommand; // 发送确认命令
    private Command copyCommand; // 复制命令
    private Command pasteCommand; // 粘贴命令
    /**
     * Stays null when the DeviceControl class cannot be loaded. That disables the backlight call
     * in buildPage and sends false to SettingsForm.
     */
    private Class deviceControlClass; // 设备控制类
    /**
     * Filled from the "/w" resource in loadWhitelistedHosts. A missing or empty resource leaves
     * whatever vector was loaded before, possibly null.
     */
    public static Vector whitelistedHosts; // 直连主机列表（资源 /w）

    // 构造函数，初始化显示和设备控制类
    public BrowserController(Display appDisplay) {
        // The send, remove, photo and search commands are created once here and shared. The
        // enlarge, replication and preservation commands are created together with their screens,
        // and the search ones are recreated each time the search box opens.
        sendCancelCommand = new Command("Canceled", Command.CANCEL, 1);
        sendOkCommand = new Command("Transmission", Command.OK, 1);
        copyCommand = new Command("Copy", Command.OK, 12);
        pasteCommand = new Command("Adhesive", Command.OK, 11);
        removeOkCommand = new Command("Determined", Command.OK, 1);
        removeCancelCommand = new Command("Canceled", Command.CANCEL, 1);
        photoCancelCommand = new Command("Canceled", Command.CANCEL, 1);
        photoOkCommand = new Command("Determined", Command.OK, 1);
        searchCancelCommand = new Command("Canceled", Command.CANCEL, 1);
        searchOkCommand = new Command("Determined", Command.OK, 1);
        // The fourth argument links an entry to its parent: system, photo and account hang under
        // settingsItem, SMS and e-mail under transmissionItem, and so on. Every entry built here
        // with a non-null last argument has a null parent.
        systemItem = new DataEntry("System", 4, 6, settingsItem, null);
        photoItem = new DataEntry("Photo", 4, 24, settingsItem, null);
        closeItem = new DataEntry("Determined", 4, 24, null, null);
        accountItem = new DataEntry("Account", 4, 31, settingsItem, null);
        cellPhoneItem = new DataEntry("Cell phone", 4, 5, null, "shou");
        transmissionItem = new DataEntry("Transmission", 4, 20, cellPhoneItem, null);
        smsItem = new DataEntry("SMS", 4, 17, transmissionItem, null);
        colorMessageItem = new DataEntry("Color Message", 4, 18, transmissionItem, null);
        emailItem = new DataEntry("E-mail", 4, 19, transmissionItem, null);
        backgroundItem = new DataEntry("Background operation", 4, 32, cellPhoneItem, null);
        toggleItem = new DataEntry("Wang Ping", 4, 17, cellPhoneItem, null);
        toolItem = new DataEntry("Tool", 4, 3, null, "t");
        replicationItem = new DataEntry("Replication", 4, 21, toolItem, null);
        pageAttributesItem = new DataEntry("Page attributes", 4, 29, toolItem, null);
        removalItem = new DataEntry("Removal", 4, 23, toolItem, null);
        downloadItem = new DataEntry("Download", 4, 22, toolItem, null);
        keepSiteItem = new DataEntry("Keep to the Internet site", 4, 26, toolItem, null);
        preservationItem = new DataEntry("Preservation website", 4, 28, toolItem, null);
        enlargePhotoItem = new DataEntry("Enlarged photo", 4, 27, toolItem, null);
        searchItem = new DataEntry("Search", 4, 25, toolItem, null);
        helpItem = new DataEntry("Help", 4, 30, toolItem, null);
        navigationItem = new DataEntry("Navigation", 4, 2, null, "n");
        refreshItem = new DataEntry("Update", 3, 28, navigationItem, null);
        backItem = new DataEntry("Retreat", 2, 29, navigationItem, null);
        forwardItem = new DataEntry("Advance", 2, 30, navigationItem, null);
        collectionsItem = new DataEntry("Collectors", 4, 32, navigationItem, null);
        switchWindowItem = new DataEntry("Switching window", 4, 33, navigationItem, null);
        openItem = new DataEntry("Open", 4, 1, null, "o");
        addressItem = new DataEntry("Address", 4, 33, openItem, null);
        bookmarkItem = new DataEntry("Bookmark", 4, 35, openItem, null);
        siteItem = new DataEntry("Site", 4, 36, openItem, null);
        recommendationItem = new DataEntry("Recommendation", 4, 34, openItem, null);
        homePageItem = new DataEntry("Home page", 4, 32, openItem, null);
        stopItem = new DataEntry("Stop", 4, 6, null, null);
        choiceItem = new DataEntry("Choice", 4, 6, null, null);
        menuItem = new DataEntry("Menu", 4, 6, null, null);
        canceledItem = new DataEntry("Canceled", 4, 6, null, null);
        uploadItem = new DataEntry("Upload", 4, 96, null, null);
        downloadFavItem = new DataEntry("Download", 4, 95, null, null);
        // Must be set before any handler or copyText call, since they all reach the screen through
        // the static display.
        display = appDisplay;

        try {
            // The class is looked up by name, so a device without it only hits the empty catch and
            // leaves deviceControlClass null instead of failing construction.
            deviceControlClass = Class.forName("com.nokia.mid.ui.DeviceControl");
        } catch (ClassNotFoundException e) {
        }

        // The first page is built without preserving a canvas. As a side effect, buildPage creates
        // currentPage and installs the normal soft keys.
        this.buildPage(false);
    }

    // 应用当前主题的颜色
    private void applyColors() {
        // The skin index selects a whole row of theme colors at once.
        colors = BrowserUtils.themeColors[SettingsStore.skinIndex];
    }

    // 复制文本并提示
    public static final void copyText(String text) {
        // Passes a null next screen, leaving the choice of what follows the alert to
        // showAlertDefault.
        copyText(text, null);
    }

    // 复制文本并提示，之后返回到指定界面
    public static final void copyText(String text, Displayable next) {
        // Null or empty text is ignored silently: nothing is stored and no alert appears.
        if (text != null && text.length() != 0) {
            String fullText = text;
            // The first 10 characters become the key and the full text the value. For example,
            // "Hello world example" (19 chars) is stored under "Hello worl".
            if (text.length() > 10) {
                text = text.substring(0, 10);
            }

            SettingsStore.appendPair(text, fullText);
            BrowserUtils.showAlertDefault(display, "Reproduction of text", next);
        }
    }

    // 重新构建所有窗口
    public final void rebuildAllPages(boolean preserveCanvas) {
        // The current window is built first. If two windows exist, currentPage is pointed at the
        // other one so that buildPage, which only configures currentPage, reaches it too. The
        // original is then restored, so later handlers still act on the window the user sees.
        this.buildPage(preserveCanvas);
        Browser previous = this.currentPage;
        if (this.secondWindow != null && this.firstWindow != null) {
            if (this.currentPage == this.firstWindow) {
                this.currentPage = this.secondWindow;
            } else {
                this.currentPage = this.firstWindow;
            }

            this.buildPage(preserveCanvas);
        }

        this.currentPage = previous;
    }

    // 构建页面，包括设置全屏模式、初始化设备信息等
    public final void buildPage(boolean preserveCanvas) {
        // Creates the page lazily. The window switch nulls currentPage on purpose to get a fresh
        // Browser here.
        if (this.currentPage == null) {
            this.currentPage = new Browser(this, SettingsStore.hiddenTaskBar);
        }

        // The assignment inside the argument keeps the page's fullScreen flag equal to the mode
        // actually requested from the canvas.
        this.currentPage.setFullScreenMode(this.currentPage.fullScreen = SettingsStore.hiddenTaskBar);
        this.currentPage.initDeviceInfo();
        // openNewWindow later tests this value: a null serial number makes it show the welcome
        // page instead of the main page.
        this.currentPage.serialNumber = SettingsStore.getSerialNumber();
        this.applyColors();
        // The non-short-circuit & evaluates both sides, but lights are set only when DeviceControl
        // loaded and backlight is enabled.
        if (this.deviceControlClass != null & SettingsStore.backlight) {
            // Brightness outside 0..100 is forced to 100. For example, 150 becomes 100 and -5
            // becomes 100, while 40 is kept.
            if (SettingsStore.brightness > 100 || SettingsStore.brightness < 0) {
                SettingsStore.brightness = 100;
            }

            DeviceControl.setLights(0, SettingsStore.brightness);
        }

        // A negative stored background color is replaced by a fixed default before any page uses
        // it.
        if (SettingsStore.backColor < 0) {
            SettingsStore.backColor = 16777215;
        }

        // A reserve above 500000 drops to 10000. For example, 600000 becomes 10000, while 500000
        // itself is kept.
        if (SettingsStore.memoryReserve > 500000L) {
            SettingsStore.memoryReserve = 10000L;
        }

        // The cache is resized when the configured size differs from the page's capacity or array
        // length, or the array is missing. For example, maxEntries changing from 5 to 8 calls
        // setCacheSize(8). Otherwise cached pages survive the rebuild.
        if (SettingsStore.maxEntries != this.currentPage.cacheCapacity || this.currentPage.cache == null || this.currentPage.cache.length != SettingsStore.maxEntries) {
            this.currentPage.setCacheSize(SettingsStore.maxEntries);
        }

        this.currentPage.serverAddress = this.serverAddress;
        // fontSize 1 gives medium, 2 gives large, and any other value, including 0 or out-of-range
        // numbers, gives small.
        int fontSize = Font.SIZE_SMALL;
        if (SettingsStore.fontSize == 1) {
            fontSize = Font.SIZE_MEDIUM;
        } else if (SettingsStore.fontSize == 2) {
            fontSize = Font.SIZE_LARGE;
        }

        this.currentPage.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        int width = this.currentPage.getWidth();
        // The scroll width must lie between 0 and the canvas width. For example, with width 240, a
        // stored 300 or -1 is reset to 2.
        if (SettingsStore.rollWidth < 0 || SettingsStore.rollWidth > width) {
            SettingsStore.rollWidth = 2;
        }

        // Only setting 1 forces a 270-degree rotation. Any other value keeps the page's existing
        // rotation rather than resetting it.
        this.currentPage.rotation = SettingsStore.rotation == 1 ? Sprite.TRANS_ROT270 : this.currentPage.rotation;
        // A new KeyMapCanvas is made on every build, and only its keyCodes array is kept on the
        // page.
        KeyMapCanvas keyMap = new KeyMapCanvas();
        this.currentPage.keyMappings = keyMap.keyCodes;
        this.currentPage.layout(preserveCanvas);
        this.currentPage.initialized = false;
        // Mode 0 refreshes the menu and adds the standard entry set.
        this.setMode(0);
        // When traffic statistics are closed, the stored data counter is cleared on every build.
        if (SettingsStore.trafficStatsClosed) {
            SettingsStore.clearDataSize();
        }

        // History is reparsed from the store on each build, so both windows read the same stored
        // list.
        String historyData = SettingsStore.getHistory();
        this.currentPage.history = Bookmark.parseAll(historyData);

        // A page currently showing the start page (its URL begins with startPageCommand) is
        // regenerated after the settings above are applied.
        if (this.currentPage.currentPageUrl != null && this.currentPage.currentPageUrl.startsWith(BrowserUtils.startPageCommand)) {
            this.currentPage.showStartPage(false);
        }

        // State 1 installs the normal browsing soft keys: Menu plus Retreat or Advance depending
        // on the cache position.
        this.updateMenu(1);
        this.loadWhitelistedHosts();
    }

    // 加载直连主机列表文件 /w
    private void loadWhitelistedHosts() {
        InputStream stream = null;

        try {
            // getResourceAsStream returns null for a missing resource, which skips loading and
            // keeps the previous host list.
            if ((stream = this.getClass().getResourceAsStream("/w")) != null) {
                byte[] data = BrowserUtils.readStream(stream, 0);
                // The bytes are decoded with the platform default character encoding.
                String content = new String(data);
                // Hosts are separated by "|". For example, "a.example|b.example" yields two
                // elements.
                String[] hosts = BrowserUtils.splitString(content, "|");
                // The vector is only replaced when the split produced at least one entry.
                if (hosts != null && hosts.length > 0) {
                    whitelistedHosts = new Vector(hosts.length);

                    for(int i = 0; i < hosts.length; ++i) {
                        whitelistedHosts.addElement(hosts[i]);
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            // The stream is closed in finally whether or not reading threw, and a close failure is
            // swallowed.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
            }

        }

    }

    // 设置视图模式并更新菜单项
    public final void setMode(int mode) {
        // Every mode except 1 clears the menu through refreshMenu first. Mode 1 adds its items on
        // top of the existing menu.
        if (mode != 1) {
            this.currentPage.refreshMenu();
        }

        // viewMode is saved on the page; the refresh branch of handleMenuItem passes it back into
        // loadPageFull.
        this.currentPage.viewMode = mode;
        this.addMenuItems(mode);
    }

    // 更新软键菜单状态
    public final void updateMenu(int state) {
        // Both soft keys are cleared first, so a state other than 0 to 3 leaves them empty.
        this.currentPage.menu.setSoftKeys(null, null);
        if (state == 0) {
            this.currentPage.menu.setSoftKeys(null, this.stopItem);
        } else if (state == 1) {
            // menu.mode 2 marks normal browsing. The window-switch branch tests for mode 1 to
            // decide whether to restore it.
            this.currentPage.menu.mode = 2;
            // Retreat shows when capacity > 0 and either count > 1 with index > 0, or count > 0
            // with index == count. For example, count 3, index 2, capacity 5 shows Retreat.
            // Failing that, count > 1, index 0 and capacity > 1 shows Advance, for example count
            // 3, index 0. Count 1, index 0 shows Menu alone.
            if ((this.currentPage.cacheCount <= 1 || this.currentPage.cacheIndex <= 0) && (this.currentPage.cacheCount <= 0 || this.currentPage.cacheIndex != this.currentPage.cacheCount) || this.currentPage.cacheCapacity <= 0) {
                if (this.currentPage.cacheCount > 1 && this.currentPage.cacheIndex == 0 && this.currentPage.cacheCapacity > 1) {
                    this.currentPage.menu.setSoftKeys(this.menuItem, this.forwardItem);
                } else {
                    this.currentPage.menu.setSoftKeys(this.menuItem, null);
                }
            } else {
                this.currentPage.menu.setSoftKeys(this.menuItem, this.backItem);
            }
        } else if (state == 2) {
            this.currentPage.menu.setSoftKeys(this.choiceItem, this.canceledItem);
        } else if (state == 3) {
            this.currentPage.menu.setSoftKeys(this.closeItem, null);
        }

        // repaintState 3 is set before repainting so the canvas redraws with the new soft keys.
        this.currentPage.repaintState = 3;
        this.currentPage.repaintCanvas();
    }

    // 根据模式处理菜单项
    private void addMenuItems(int mode) {
        // Modes 0 and 1 add the full set, and other modes add nothing. Soft-key-only entries such
        // as stopItem, menuItem, choiceItem, canceledItem and closeItem are not added; updateMenu
        // places them.
        if (mode == 0 || mode == 1) {
            this.currentPage.addMenuItem(this.replicationItem);
            this.currentPage.addMenuItem(this.addressItem);
            this.currentPage.addMenuItem(this.siteItem);
            this.currentPage.addMenuItem(this.bookmarkItem);
            this.currentPage.addMenuItem(this.homePageItem);
            this.currentPage.addMenuItem(this.preservationItem);
            this.currentPage.addMenuItem(this.enlargePhotoItem);
            this.currentPage.addMenuItem(this.collectionsItem);
            this.currentPage.addMenuItem(this.refreshItem);
            this.currentPage.addMenuItem(this.backItem);
            this.currentPage.addMenuItem(this.forwardItem);
            this.currentPage.addMenuItem(this.quitItem);
            this.currentPage.addMenuItem(this.recommendationItem);
            this.currentPage.addMenuItem(this.pageAttributesItem);
            this.currentPage.addMenuItem(this.removalItem);
            this.currentPage.addMenuItem(this.settingsItem);
            this.currentPage.addMenuItem(this.toolItem);
            this.currentPage.addMenuItem(this.transmissionItem);
            this.currentPage.addMenuItem(this.navigationItem);
            this.currentPage.addMenuItem(this.openItem);
            this.currentPage.addMenuItem(this.downloadItem);
            this.currentPage.addMenuItem(this.cellPhoneItem);
            this.currentPage.addMenuItem(this.smsItem);
            this.currentPage.addMenuItem(this.colorMessageItem);
            this.currentPage.addMenuItem(this.keepSiteItem);
            this.currentPage.addMenuItem(this.searchItem);
            this.currentPage.addMenuItem(this.toggleItem);
            this.currentPage.addMenuItem(this.backgroundItem);
            this.currentPage.addMenuItem(this.systemItem);
            this.currentPage.addMenuItem(this.accountItem);
            this.currentPage.addMenuItem(this.switchWindowItem);
            this.currentPage.addMenuItem(this.helpItem);
            this.currentPage.addMenuItem(this.photoItem);
        }

        // Only mode 1 also offers the favorites upload and download entries.
        if (mode == 1) {
            this.currentPage.addMenuItem(this.downloadFavItem);
            this.currentPage.addMenuItem(this.uploadItem);
        }

    }

    // 显示起始页，必要时自动登录
    public final void openStartPage() {
        this.currentPage.showStartPage(false);
        // Auto-login needs both autoLogin and saveAccessCode; the & evaluates both flags.
        if (SettingsStore.autoLogin & SettingsStore.saveAccessCode) {
            String[] credentials = SettingsStore.getLoginCredentials();
            String user = credentials[0];
            String password = credentials[1];
            // Both the user name and the password must be present and non-empty, or the start page
            // is shown without a login attempt.
            if (user != null && password != null && user.length() > 0 && password.length() > 0) {
                for(int i = 0; i < this.currentPage.pageItems.size(); ++i) {
                    Screen item;
                    // Only the first Bubble whose selection is named "login" is shown; the break
                    // stops the scan there.
                    if ((item = (Screen)this.currentPage.pageItems.elementAt(i)) instanceof Bubble && ((Bubble)item).selection != null && ((Bubble)item).selection.name.equals("login")) {
                        ((Bubble)item).show(this.currentPage, display, this.currentPage, 0, 0, true);
                        break;
                    }
                }
            }
        }

        // Repaints before making the page current, so the first frame reflects the start page and
        // any login bubble.
        this.currentPage.repaintCanvas();
        display.setCurrent(this.currentPage);
    }

    // 显示主页面，未配置时显示欢迎页
    public final void openNewWindow() {
        // The start page is opened first in both branches. A null serial number then covers it
        // with a separate welcome Browser that borrows the main font and offers only closeItem,
        // which later returns to currentPage.
        this.openStartPage();
        if (this.currentPage.serialNumber != null) {
            display.setCurrent(this.currentPage);
        } else {
            this.tempPage = new Browser(this);
            this.tempPage.font = this.currentPage.font;
            this.tempPage.initDeviceInfo();
            this.tempPage.relayout();
            this.tempPage.menu.setSoftKeys(this.closeItem, null);
            this.tempPage.showWelcome();
            display.setCurrent(this.tempPage);
        }
    }

    // 处理URL
    public final void handleUrl(String url) {
        // The command is the text after the first colon, lowercased. For example, "x:Hist/3" gives
        // "hist/3". Without a colon, indexOf returns -1 and the whole string is used.
        String command = url.substring(url.indexOf(":") + 1).toLowerCase();
        if (command.equals("urlinput")) {
            this.handleMenuItem(this.addressItem, this.currentPage);
        } else {
            int slash;
            String argument;
            // signup_subs and retrieve_password are not handled locally; they are posted as a
            // "command" parameter through reloadCurrent.
            if (!command.equals("signup_subs") && !command.equals("retrieve_password")) {
                if (command.equals("fav")) {
                    this.handleMenuItem(this.bookmarkItem, this.currentPage);
                } else if (command.equals("recomm")) {
                    this.handleMenuItem(this.recommendationItem, this.currentPage);
                } else {
                    if (command.startsWith("hist/")) {
                        if ((slash = command.indexOf("/")) < 0) {
                            return;
                        }

                        if ((argument = command.substring(slash + 1)) == null || argument.length() <= 0) {
                            return;
                        }

                        // The text after "hist/" is the history index. For example, "hist/2"
                        // reloads history[2] with its stored method, enctype, parameters, charset
                        // and WAP flag.
                        int index = Integer.parseInt(argument.trim());
                        if (this.currentPage.history[index] != null) {
                            this.currentPage.loadPage(this.currentPage.history[index].url, this.currentPage.history[index].formMethod, this.currentPage.history[index].formEnctype, this.currentPage.history[index].parameters, this.currentPage.history[index].formCharset, this.currentPage.history[index].locked, this.currentPage.history[index].visited, true, false, false, this.currentPage.serverAddress, this.currentPage.servletPath, this.currentPage.history[index].attributes, this.currentPage.history[index].isWapMode);
                        }
                        
                        return;
                    }

                    // Matching uses startsWith, so trailing text after a keyword such as "refresh"
                    // still triggers it. Unrecognized commands fall through and do nothing.
                    if (command.startsWith("startpage")) {
                        this.handleMenuItem(this.homePageItem, this.currentPage);
                    } else if (command.startsWith("quit")) {
                        this.handleMenuItem(this.quitItem, this.currentPage);
                    } else if (command.startsWith("refresh")) {
                        this.handleMenuItem(this.refreshItem, this.currentPage);
                    } else if (command.startsWith("back")) {
                        this.handleMenuItem(this.backItem, this.currentPage);
                    } else if (command.startsWith("forward")) {
                        this.handleMenuItem(this.forwardItem, this.currentPage);
                    } else if (command.startsWith("tel/")) {
                        if ((slash = command.indexOf("/")) < 0) {
                            return;
                        }

                        // For example, "tel/5551234" opens PhoneForm in mode 0 with number
                        // "5551234". Because the command was lowercased, letters in the number
                        // arrive lowercase.
                        String number = command.substring(slash + 1);
                        this.updateMenu(1);
                        display.setCurrent(new PhoneForm(display, number, 0, "Call the phone", this.currentPage));
                    }
                }
            } else {
                this.currentPage.postParams = new NameValue[1];
                this.currentPage.postParams[0] = new NameValue("command", command);
                this.currentPage.reloadCurrent();
            }

        }
    }

    // 处理菜单项
    public final void handleMenuItem(DataEntry item, Displayable source) {
        try {
            // Memory is checked with a zero reserve before any entry is handled.
            this.currentPage.ensureMemory(0L);
            String value;
            // Kind 5 is tested before any identity check, so such an entry never reaches the
            // branches below. None of the entries built in this class has kind 5. Its value is a
            // stored prefix plus either the URL-encoded current link or, when the prefix starts
            // with "para", the raw page URL.
            if (item.kind == 5) {
                this.updateMenu(1);
                String prefix = (String)this.currentPage.entryValues.get(item.name);
                if (!prefix.startsWith("para")) {
                    value = prefix + BrowserUtils.urlEncode(this.currentPage.getCurrentUrl());
                } else {
                    value = prefix + this.currentPage.currentPageUrl;
                }

                this.currentPage.navigateAnchor(value, false);
            } else if (item == this.closeItem) {
                // Closes the welcome page from openNewWindow by returning to currentPage and
                // releasing tempPage.
                display.setCurrent(this.currentPage);
                this.tempPage.clearPage();
                this.tempPage = null;
            } else if (item == this.menuItem) {
                // Menu and Canceled toggle each other: Menu switches to Choice/Canceled soft keys
                // with menu state 1, and Canceled restores browsing keys with state 2.
                this.updateMenu(2);
                this.currentPage.setMenuState(1);
            } else if (item == this.canceledItem) {
                this.updateMenu(1);
                this.currentPage.setMenuState(2);
            } else if (item == this.choiceItem) {
                // Choice is handled as a press of key 5 on the page's menu.
                this.currentPage.handleMenuKey(Canvas.KEY_NUM5, -1);
            } else {
                int index;
                AddressForm addressForm;
                if (item == this.addressItem) {
                    this.updateMenu(1);
                    addressForm = new AddressForm(this.currentPage, "", display);
                    display.setCurrent(addressForm);
                } else if (item == this.stopItem) {
                    this.updateMenu(1);
                    this.currentPage.stopLoading();
                } else if (item == this.quitItem) {
                    // exitApp nulls currentPage, so nothing after it in this branch may touch the
                    // page before WebClient.quit.
                    this.exitApp();
                    WebClient.quit(true);
                } else if (item == this.recommendationItem) {
                    this.updateMenu(1);
                    FavoritesScreen favorites = new FavoritesScreen(this.currentPage, display);
                    // With no recommendations, the current screen stays as it is and no message is
                    // shown.
                    if (favorites.getCount() > 0) {
                        display.setCurrent(favorites);
                    }
                } else if (item == this.downloadFavItem) {
                    this.updateMenu(1);
                    this.currentPage.postParams = new NameValue[1];
                    this.currentPage.postParams[0] = new NameValue("command", "downloadFavo");
                    // Favorites download is a POST with command "downloadFavo" loaded in view mode
                    // 1.
                    this.currentPage.loadPageFull("", "POST", null, this.currentPage.postParams, null, false, true, false, false, false, this.currentPage.serverAddress, this.currentPage.servletPath, 1, null, false);
                } else {
                    if (item == this.uploadItem) {
                        this.updateMenu(1);
                        // Bookmarks are serialized first. An empty result shows an alert and sends
                        // nothing.
                        if ((value = SettingsStore.bookmarksToString()) == null || value.length() == 0) {
                            BrowserUtils.showAlertDefault(display, "No record! Not upload", this.currentPage);
                            return;
                        }

                        this.currentPage.postParams = new NameValue[2];
                        this.currentPage.postParams[0] = new NameValue("command", "uploadFavo");
                        this.currentPage.postParams[1] = new NameValue("favoData", value);
                        this.currentPage.loadPageFull("", "POST", null, this.currentPage.postParams, null, false, true, false, false, false, this.currentPage.serverAddress, this.currentPage.servletPath, 1, null, false);
                    } else if (item == this.collectionsItem) {
                        this.updateMenu(1);
                        if (this.currentPage.currentPageUrl != null) {
                            // The WAP flag comes from pendingEntry and is false when there is
                            // none.
                            boolean isWapMode = this.currentPage.pendingEntry != null && this.currentPage.pendingEntry.isWapMode;
                            display.setCurrent(new EntryEditForm(display, "Increase collections", this.currentPage.title, this.currentPage.currentPageUrl, "", isWapMode, null, this.currentPage, -1));
                        }
                    } else if (item == this.bookmarkItem) {
                        this.updateMenu(1);
                        display.setCurrent(new CatalogScreen(this.currentPage, display, "My collection"));
                    } else if (item == this.refreshItem) {
                        this.updateMenu(1);
                        // Refresh quits unless currentEntry or pendingEntry is reloadable: it must
                        // carry parameters, or a URL not starting with startPageCommand. For
                        // example, with currentEntry null and pendingEntry pointing at the start
                        // page, nothing happens.
                        if ((this.currentPage.currentEntry == null || this.currentPage.currentEntry.parameters == null && (this.currentPage.currentEntry.url == null || this.currentPage.currentEntry.url.startsWith(BrowserUtils.startPageCommand))) && (this.currentPage.pendingEntry == null || this.currentPage.pendingEntry.parameters == null && (this.currentPage.pendingEntry.url == null || this.currentPage.pendingEntry.url.startsWith(BrowserUtils.startPageCommand)))) {
                            return;
                        }

                        Bookmark current;
                        Bookmark entry = null;
                        // currentEntry wins over pendingEntry when both exist.
                        if ((current = this.currentPage.currentEntry) != null) {
                            entry = current;
                        } else {
                            entry = this.currentPage.pendingEntry;
                        }

                        // A start-page URL is never reloaded, even when the entry passed the check
                        // above only because it has parameters.
                        if (entry.url != null && entry.url.startsWith(BrowserUtils.startPageCommand)) {
                            return;
                        }

                        this.currentPage.updateLastUrl();
                        // The reload reuses the entry's form data and the page's current viewMode.
                        this.currentPage.loadPageFull(entry.url, entry.formMethod, entry.formEnctype, entry.parameters, entry.formCharset, false, entry.visited, false, false, true, this.currentPage.serverAddress, this.currentPage.servletPath, this.currentPage.viewMode, entry.attributes, entry.isWapMode);
                    } else if (item == this.backItem) {
                        this.updateMenu(1);
                        // Retreat and Advance move -1 and +1 through the page cache.
                        this.currentPage.navigate(-1);
                    } else if (item == this.forwardItem) {
                        this.updateMenu(1);
                        this.currentPage.navigate(1);
                    } else if (item == this.systemItem) {
                        this.updateMenu(1);
                        // The form gets true only when DeviceControl was found at construction.
                        display.setCurrent(new SettingsForm(display, this.currentPage, this.deviceControlClass != null));
                    } else if (item == this.accountItem) {
                        this.updateMenu(1);
                        this.currentPage.postParams = new NameValue[1];
                        this.currentPage.postParams[0] = new NameValue("command", "user_info");
                        this.currentPage.loadPageFull("", "POST", null, this.currentPage.postParams, null, false, true, false, false, false, this.currentPage.serverAddress, this.currentPage.servletPath, 0, null, false);
                    } else if (item == this.switchWindowItem) {
                        // Browsing soft keys are restored only when the page menu is in mode 1.
                        if (this.currentPage.menu.mode == 1) {
                            this.updateMenu(1);
                        }

                        // With two windows, this just swaps them. Otherwise the current page
                        // becomes firstWindow, and currentPage is nulled so buildPage creates a
                        // fresh Browser. That page becomes secondWindow and opens its start page.
                        if (this.secondWindow != null) {
                            if (this.firstWindow == this.currentPage) {
                                this.currentPage = this.secondWindow;
                            } else {
                                this.currentPage = this.firstWindow;
                            }
                        } else {
                            this.firstWindow = this.currentPage;
                            this.currentPage = null;
                            this.buildPage(false);
                            if (this.currentPage == null) {
                                this.currentPage = this.firstWindow;
                            }

                            this.secondWindow = this.currentPage;
                            this.openStartPage();
                        }

                        display.setCurrent(this.currentPage);
                        this.currentPage.flushCanvas();
                    } else if (item == this.helpItem) {
                        this.currentPage.showHelp();
                        this.updateMenu(1);
                    } else {
                        String link;
                        if (item == this.downloadItem) {
                            this.updateMenu(1);
                            // A selected image URL is preferred over the current link. Only when
                            // both are null is the alert shown.
                            link = this.currentPage.getImageUrl();
                            if (link == null) {
                                link = this.currentPage.getCurrentUrl();
                            }

                            if (link == null) {
                                BrowserUtils.showAlertDefault(display, "No links to download addresses!", this.currentPage);
                                return;
                            }

                            // 去掉 '#' 之后的锚点部分
                            if ((index = link.indexOf(35)) != -1) {
                                link = link.substring(0, index);
                            }

                            // In WAP mode, the link goes to the platform via platformRequest after
                            // reserving 10000 bytes. Any exception simply ends the action without
                            // feedback.
                            if (this.currentPage.pendingEntry != null && this.currentPage.pendingEntry.isWapMode) {
                                try {
                                    this.currentPage.ensureMemory(10000L);
                                    WebClient.instance.platformRequest(link);
                                    return;
                                } catch (ConnectionNotFoundException e) {
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }

                            // Otherwise the proxy gets a "download" command with the link and the
                            // page URL as referrer.
                            this.currentPage.postParams = new NameValue[3];
                            this.currentPage.postParams[0] = new NameValue("command", "download");
                            this.currentPage.postParams[1] = new NameValue("url", link);
                            this.currentPage.postParams[2] = new NameValue("ref", this.currentPage.currentPageUrl);
                            this.updateMenu(1);
                            this.currentPage.reloadCurrent();
                        } else if (item == this.homePageItem) {
                            this.currentPage.showStartPage(false);
                            this.updateMenu(1);
                        } else if (item == this.siteItem) {
                            this.updateMenu(1);
                            display.setCurrent(new ImageScreen(this.currentPage, display));
                        } else if (item == this.enlargePhotoItem) {
                            this.updateMenu(1);
                            link = this.currentPage.getImageUrl();
                            if (link != null) {
                                int zoomLevel;
                                // The list is built once and reused until OK or cancel discards
                                // it. Each label is the number followed directly by the suffix,
                                // "1Screen times" through "5Screen times", and index 1 ("2Screen
                                // times") is preselected.
                                if (this.enlargeList == null) {
                                    this.enlargeList = new List("Enlarged photo", List.EXCLUSIVE);
                                    zoomLevel = 1;
                                    String suffix = "Screen times";
                                    this.enlargeList.append("" + zoomLevel + suffix, null);
                                    ++zoomLevel;
                                    this.enlargeList.append("" + zoomLevel + suffix, null);
                                    ++zoomLevel;
                                    this.enlargeList.append("" + zoomLevel + suffix, null);
                                    ++zoomLevel;
                                    this.enlargeList.append("" + zoomLevel + suffix, null);
                                    ++zoomLevel;
                                    this.enlargeList.append("" + zoomLevel + suffix, null);
                                    this.enlargeList.setSelectedIndex(1, true);
                                    this.enlargeCancelCommand = new Command("Canceled", Command.CANCEL, 1);
                                    this.enlargeOkCommand = new Command("Determined", Command.OK, 1);
                                    this.enlargeList.addCommand(this.enlargeOkCommand);
                                    this.enlargeList.addCommand(this.enlargeCancelCommand);
                                    this.enlargeList.setCommandListener(this);
                                }

                                display.setCurrent(this.enlargeList);
                            }
                        } else if (item == this.searchItem) {
                            this.updateMenu(1);
                            // A new search box of at most 100 characters is built each time, along
                            // with new OK and cancel commands.
                            this.searchBox = new TextBox("", "", 100, TextField.ANY);
                            this.searchCancelCommand = new Command("Canceled", Command.CANCEL, 1);
                            this.searchOkCommand = new Command("Determined", Command.OK, 1);
                            this.searchBox.addCommand(this.searchCancelCommand);
                            this.searchBox.addCommand(this.searchOkCommand);
                            this.searchBox.setCommandListener(this);
                            display.setCurrent(this.searchBox);
                        } else if (item == this.replicationItem) {
                            this.updateMenu(1);
                            // IMPLICIT list: choosing a row also fires the list's select command,
                            // which commandAction catches as a SCREEN command from this list. Row
                            // indexes 0 to 2 are passed to getTextContent.
                            if (this.replicationList == null) {
                                this.replicationList = new List("Replication", List.IMPLICIT);
                                this.replicationOkCommand = new Command("Determined", Command.OK, 1);
                                this.replicationCancelCommand = new Command("Canceled", Command.CANCEL, 1);
                                this.replicationList.addCommand(this.replicationOkCommand);
                                this.replicationList.addCommand(this.replicationCancelCommand);
                                this.replicationList.setCommandListener(this);
                                this.replicationList.append("Selected text", null);
                                this.replicationList.append("Screen", null);
                                this.replicationList.append("Whole page", null);
                                this.replicationList.setSelectedIndex(0, true);
                            }

                            display.setCurrent(this.replicationList);
                        } else if (item == this.smsItem) {
                            this.updateMenu(1);
                            // SMS opens PhoneForm in mode 1 with an empty number.
                            display.setCurrent(new PhoneForm(display, "", 1, "Sending and Receiving Short Messages", this.currentPage));
                        } else if (item == this.backgroundItem) {
                            // In MIDP, setting a null current screen asks for the application to
                            // be moved to the background.
                            display.setCurrent(null);
                        } else if (item == this.toggleItem) {
                            // Flips offscreen and swaps the canvas dimensions into the fixed size.
                            // For example, a 240x320 canvas gives fixedWidth 320 and fixedHeight
                            // 240. setMode then rebuilds the menu for the new layout.
                            this.currentPage.offscreen = !this.currentPage.offscreen;
                            this.currentPage.fixedWidth = this.currentPage.canvasHeight;
                            this.currentPage.fixedHeight = this.currentPage.canvasWidth;
                            this.currentPage.relayout();
                            this.updateMenu(1);
                            this.setMode(this.currentPage.viewMode);
                            this.currentPage.flushCanvas();
                        } else if (item == this.photoItem) {
                            this.updateMenu(1);
                            // Rebuilt on each open. The preselected row is
                            // SettingsStore.imageMode, so the five labels are indexed 0 to 4 in
                            // the order appended.
                            this.photoList = new List("Photo installed", List.EXCLUSIVE);
                            this.photoList.append("No map", null);
                            this.photoList.append("Microfilm", null);
                            this.photoList.append("Low Choi", null);
                            this.photoList.append("Standard", null);
                            this.photoList.append("Full Color", null);
                            this.photoList.setSelectedIndex(SettingsStore.imageMode, true);
                            this.photoList.addCommand(this.photoCancelCommand);
                            this.photoList.addCommand(this.photoOkCommand);
                            this.photoList.setCommandListener(this);
                            display.setCurrent(this.photoList);
                        } else if (item == this.pageAttributesItem) {
                            this.updateMenu(1);
                            String linkUrl = this.currentPage.getCurrentUrl();
                            String imageUrl = this.currentPage.getImageUrl();
                            String pageUrl = this.currentPage.currentPageUrl;
                            // Internal URLs and the bare link "img" are dropped. Only if all three
                            // addresses end up null does the alert replace the attributes form.
                            if (BrowserUtils.isInternalUrl(imageUrl)) {
                                imageUrl = null;
                            }

                            if (BrowserUtils.isInternalUrl(pageUrl)) {
                                pageUrl = null;
                            }

                            if (linkUrl != null && linkUrl.equals("img")) {
                                linkUrl = null;
                            }

                            if (BrowserUtils.isInternalUrl(linkUrl)) {
                                linkUrl = null;
                            }

                            if (linkUrl != null || imageUrl != null || pageUrl != null) {
                                addressForm = new AddressForm(this.currentPage, "Address Attributes", pageUrl, imageUrl, linkUrl, display);
                                display.setCurrent(addressForm);
                                return;
                            }

                            BrowserUtils.showAlertDefault(display, "Inquiries can not attribute!", this.currentPage);
                        } else if (item == this.removalItem) {
                            this.updateMenu(1);
                            // MULTIPLE list: each checked row index maps to one clearing action in
                            // commandAction.
                            this.removeList = new List("Remove installed", List.MULTIPLE);
                            this.removeList.append("Historic visit", null);
                            this.removeList.append("The flow visit", null);
                            this.removeList.append("Cache visit", null);
                            this.removeList.append("Recently input", null);
                            this.removeList.addCommand(this.removeCancelCommand);
                            this.removeList.addCommand(this.removeOkCommand);
                            this.removeList.setCommandListener(this);
                            display.setCurrent(this.removeList);
                        } else if (item == this.colorMessageItem || item == this.emailItem) {
                            this.updateMenu(1);

                            try {
                                SettingsStore.getRegMobile();
                                this.selectedImageUrl = this.currentPage.getImageUrl();
                                // The form is built only if an image URL, page URL or preset URL
                                // exists; otherwise the screen stays unchanged. An
                                // OutOfMemoryError while building it is swallowed.
                                if (this.selectedImageUrl != null || this.currentPage.currentPageUrl != null || this.presetSendUrl != null) {
                                    this.sendForm = new Form("Color text messages sent");
                                    this.sendChoices = new ChoiceGroup("Transmission", Choice.EXCLUSIVE);
                                    this.phoneField = new TextField("Cell phone (separate)", SettingsStore.getRegMobile(), 50, TextField.PHONENUMBER);
                                    this.textField = new TextField("Obiter dictum", "", BrowserUtils.maxBufferSize, TextField.ANY);
                                    // With a preset URL the choice group is left out. Otherwise
                                    // only sources that exist are listed, followed by "Since
                                    // writing SMS", which is added whenever the group is built.
                                    if (this.presetSendUrl == null) {
                                        if (this.selectedImageUrl != null) {
                                            this.sendChoices.append("Selected photos", null);
                                        }

                                        if (this.currentPage.currentPageUrl != null) {
                                            this.sendChoices.append("The current page", null);
                                        }
                                        if (this.currentPage.getCurrentUrl() != null && !this.currentPage.getCurrentUrl().startsWith("img")) {
                                            this.sendChoices.append("Hyperlinks to documents", null);
                                        }

                                        this.sendChoices.append("Since writing SMS", null);
                                        this.sendForm.append(this.sendChoices);
                                    }

                                    this.sendForm.append(this.phoneField);
                                    this.sendForm.append(this.textField);
                                    this.sendForm.addCommand(this.sendOkCommand);
                                    this.sendForm.addCommand(this.sendCancelCommand);
                                    this.sendForm.addCommand(this.copyCommand);
                                    this.sendForm.addCommand(this.pasteCommand);
                                    this.sendForm.setCommandListener(this);
                                    display.setCurrent(this.sendForm);
                                    return;
                                }
                            } catch (OutOfMemoryError e) {
                                return;
                            }
                        } else if (item == this.keepSiteItem) {
                            this.updateMenu(1);
                            String imageUrl = this.currentPage.getImageUrl();
                            link = this.currentPage.getCurrentUrl();
                            String pageUrl = this.currentPage.currentPageUrl;
                            if (link != null || imageUrl != null || pageUrl != null) {
                                // Slot 0 holds the command, and the page, link and image URLs fill
                                // the following slots in that order, each only if present. For
                                // example, only a page URL gives command then page_url, with the
                                // remaining slots null.
                                this.currentPage.postParams = new NameValue[5];
                                this.currentPage.postParams[0] = new NameValue("command", "saveto");
                                index = 1;
                                if (pageUrl != null) {
                                    this.currentPage.postParams[index++] = new NameValue("page_url", pageUrl);
                                }

                                if (link != null) {
                                    this.currentPage.postParams[index++] = new NameValue("link_url", link);
                                }

                                if (imageUrl != null) {
                                    this.currentPage.postParams[index] = new NameValue("img_url", imageUrl);
                                }

                                this.currentPage.loadPage(null, null, null, this.currentPage.postParams, null, false, true, true, false, false, this.currentPage.serverAddress, this.currentPage.servletPath, null, false);
                                display.setCurrent(this.currentPage);
                            } else {
                                BrowserUtils.showAlertDefault(display, "No addresses preservation!", this.currentPage);
                            }
                        } else if (item == this.preservationItem) {
                            this.updateMenu(1);
                            // The box is created once, limited to 35 characters, and reused until
                            // OK or cancel discards it.
                            if (this.preservationBox == null) {
                                this.preservationBox = new TextBox("Preservation website", "", 35, TextField.ANY);
                                this.preservationOkCommand = new Command("Determined", Command.OK, 1);
                                this.preservationCancelCommand = new Command("Canceled", Command.CANCEL, 1);
                                this.preservationBox.addCommand(this.preservationOkCommand);
                                this.preservationBox.addCommand(this.preservationCancelCommand);
                                this.preservationBox.setCommandListener(this);
                            }

                            display.setCurrent(this.preservationBox);
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
        }

    }

    // 处理命令事件
    public final void commandAction(Command cmd, Displayable disp) {
        // A null command is ignored.
        if (cmd == null) {
            return;
        }

        if (cmd == this.enlargeCancelCommand) {
            display.setCurrent(this.currentPage);
            // Discarding the list means the next open rebuilds it with row 1 preselected again.
            this.enlargeList = null;
            this.enlargeCancelCommand = null;
            this.enlargeOkCommand = null;
        } else if (cmd == this.enlargeOkCommand) {
            String imgUrl = this.currentPage.getImageUrl();
            int selectedIdx = this.enlargeList.getSelectedIndex();
            // Without an image URL, OK does nothing and the list stays on screen.
            if (imgUrl != null) {
                this.currentPage.postParams = new NameValue[3];
                this.currentPage.postParams[0] = new NameValue("command", "fullimg");
                this.currentPage.postParams[1] = new NameValue("url", imgUrl);
                // Zoom is the 0-based row index. For example, "2Screen times" sends "1".
                this.currentPage.postParams[2] = new NameValue("zoom", String.valueOf(selectedIdx));
                this.currentPage.reloadCurrent();
                display.setCurrent(this.currentPage);
                this.enlargeList = null;
                this.enlargeCancelCommand = null;
                this.enlargeOkCommand = null;
            }
        } else if (cmd == this.searchOkCommand) {
            String text = this.searchBox.getString().trim();
            // An empty keyword keeps the search box, with the alert returning via
            // showAlertDefault's default; otherwise the search starts at position 0.
            if (text != null && text.length() > 0) {
                this.currentPage.findText(text, 0);
                display.setCurrent(this.currentPage);
            } else {
                BrowserUtils.showAlertDefault(display, "Please input keywords", null);
            }
        } else if (cmd == this.searchCancelCommand) {
            display.setCurrent(this.currentPage);
        } else if (cmd == this.replicationOkCommand || cmd.getCommandType() == Command.SCREEN && this.replicationList == disp) {
            int idx = this.replicationList.getSelectedIndex();
            String txt = this.currentPage.getTextContent(idx);
            // Non-empty text is copied and its alert returns to the page; empty text returns to
            // the page directly. The list and its commands are then discarded.
            if (txt != null && txt.length() > 0) {
                BrowserController.copyText(txt, this.currentPage);
            } else {
                display.setCurrent(this.currentPage);
            }
            this.replicationCancelCommand = null;
            this.replicationOkCommand = null;
            this.replicationList = null;
            System.gc();
        } else if (cmd == this.replicationCancelCommand) {
            display.setCurrent(this.currentPage);
            this.replicationCancelCommand = null;
            this.replicationOkCommand = null;
            this.replicationList = null;
            System.gc();
        } else if (cmd == this.removeOkCommand) {
            // Each checked row runs its own action. Row 0 clears stored and in-memory history, row
            // 1 clears traffic data, row 2 releases the cache and row 3 clears recent URLs. For
            // example, checking rows 0 and 2 does both.
            for(int i = 0; i < this.removeList.size(); ++i) {
                if (this.removeList.isSelected(i)) {
                    if (i == 0) {
                        SettingsStore.setHistory("");
                        this.currentPage.history = null;
                        // Rows 0 and 1 regenerate the start page if it is showing, so the cleared
                        // data disappears from view.
                        if (this.currentPage.currentPageUrl.startsWith(BrowserUtils.startPageCommand)) {
                            this.currentPage.showStartPage(true);
                        }
                    } else if (i == 1) {
                        SettingsStore.clearDataSize();
                        if (this.currentPage.currentPageUrl.startsWith(BrowserUtils.startPageCommand)) {
                            this.currentPage.showStartPage(true);
                        }
                    } else if (i == 2) {
                        this.currentPage.releaseCache(true, true);
                    } else if (i == 3) {
                        SettingsStore.setRecentUrls("");
                    }
                }
            }
            this.updateMenu(1);
            display.setCurrent(this.currentPage);
        } else if (cmd == this.removeCancelCommand) {
            display.setCurrent(this.currentPage);
            this.removeList = null;
        } else if (cmd == this.photoCancelCommand) {
            display.setCurrent(this.currentPage);
            this.photoList = null;
        } else if (cmd == this.photoOkCommand) {
            // The chosen row index becomes the image mode, and its label is echoed. For example,
            // row 3 shows "Switching to have:Standard".
            SettingsStore.imageMode = this.photoList.getSelectedIndex();
            BrowserUtils.showAlertDefault(display, "Switching to have:" + this.photoList.getString(SettingsStore.imageMode), this.currentPage);
            this.photoList = null;
        } else if (cmd == this.sendOkCommand) {
            String txt = "";
            String phone = this.phoneField.getString().trim();
            // A preset URL overrides the choice group. Otherwise the selected label is matched by
            // prefix to pick the URL.
            if (this.presetSendUrl != null) {
                txt = this.presetSendUrl;
            } else {
                int sel = this.sendChoices.getSelectedIndex();
                String selStr = this.sendChoices.getString(sel);
                if (selStr.startsWith("Selected photos")) {
                    txt = this.selectedImageUrl;
                } else if (selStr.startsWith("The current page")) {
                    txt = this.currentPage.currentPageUrl;
                } else if (selStr.startsWith("Hyperlinks to documents")) {
                    txt = this.currentPage.getCurrentUrl();
                } else if (selStr.startsWith("Since writing SMS")) {
                    txt = "";
                }
            }
            // The phone must be non-empty and pass matchesInputMode with mode 0. Then a URL or
            // remark text is needed. For example, "Since writing SMS" with a blank remark gives
            // "Lack of resources!". Both failures keep the form for correction.
            if (phone.equals("") || !BrowserUtils.matchesInputMode(phone, 0)) {
                BrowserUtils.showAlertDefault(display, "Illegal mobile phone numbers", this.sendForm);
            } else if (txt.length() <= 0 && this.textField.getString().trim().length() == 0) {
                BrowserUtils.showAlertDefault(display, "Lack of resources!", this.sendForm);
            } else {
                // Sends a "sendwp" command with the URL, phone and remark. The form fields are
                // then released so the next open builds a fresh form.
                NameValue[] params = new NameValue[4];
                params[0] = new NameValue("command", "sendwp");
                params[1] = new NameValue("url", txt);
                params[2] = new NameValue("to", phone);
                params[3] = new NameValue("text", this.textField.getString().trim());
                this.currentPage.postParams = params;
                this.currentPage.reloadCurrent();
                this.presetSendUrl = null;
                this.selectedImageUrl = null;
                this.phoneField = null;
                this.textField = null;
                this.sendForm = null;
                display.setCurrent(this.currentPage);
            }
        } else if (cmd == this.sendCancelCommand) {
            this.presetSendUrl = null;
            this.phoneField = null;
            this.textField = null;
            this.sendForm = null;
            this.selectedImageUrl = null;
            display.setCurrent(this.currentPage);
        } else if (cmd == this.copyCommand) {
            // Copy takes the remark field's trimmed text, with the alert going to
            // showAlertDefault's default screen.
            BrowserController.copyText(this.textField.getString().trim());
        } else if (cmd == this.pasteCommand) {
            // Paste opens ReplicationScreen aimed at the remark field, with the send form as the
            // screen to return to.
            ReplicationScreen rep = new ReplicationScreen(display, this.sendForm, this.textField, null);
            display.setCurrent(rep);
        } else if (cmd == this.preservationOkCommand) {
            // The page state is written into a new PageStore and saved under the typed name. The
            // alert then returns to the page, and the box is discarded.
            PageStore store = new PageStore();
            this.currentPage.saveState(store);
            store.save(this.preservationBox.getString().trim());
            BrowserUtils.showAlertDefault(display, "Successful preservation", this.currentPage);
            this.currentPage.repaintCanvas();
            this.preservationBox = null;
            this.preservationOkCommand = null;
            this.preservationCancelCommand = null;
        } else if (cmd == this.preservationCancelCommand) {
            display.setCurrent(this.currentPage);
            this.preservationBox = null;
            this.preservationOkCommand = null;
            this.preservationCancelCommand = null;
        }
    }

    // 退出应用程序
    private void exitApp() {
        // Teardown order: release the cache, refresh and drop the menu, clear and reset the page,
        // then null it. handleMenuItem calls WebClient.quit right after this.
        this.currentPage.releaseCache(true, true);
        this.currentPage.refreshMenu();
        this.currentPage.menu = null;
        this.currentPage.clearPage();
        this.currentPage.resetPageState();
        this.currentPage = null;
    }
}
