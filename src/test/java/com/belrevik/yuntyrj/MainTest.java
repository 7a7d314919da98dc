/*
 * Robolectric tests that log in against a local server and check what Main2Activity's pages show
 * and send. Each test starts from a server given "{}" (its default reply: three commands, two
 * products, two orders) and a fresh login. Some tests restart the server with a JSON override to
 * change the reply, and then wait for the pages to pick it up. The helpers find pages by class, or
 * by the tag of their pager tab. They read list rows as lists of strings and answer confirm
 * dialogs. main2 is replaced after every re-login or rotation, so helpers always read the current
 * activity.
 */
package com.belrevik.yuntyrj;

import static com.belrevik.yuntyrj.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main2Activity main2;

    @Before
    public void open() throws Exception {
        // The server must be up before login, and the "{}" reply yields the default data the
        // assertions below rely on.
        startServer("{}");
        main2 = login(start(true));
    }

    @After
    public void stop() throws Exception {
        // Tests that restart the server with another reply leave it running, so this one stop
        // covers them too.
        stopServer();
    }

    /**
     * Returns the first fragment that is an instance of cls, or null when none is. It takes the
     * manager as a parameter so the late-activity test can search an activity other than main2.
     */
    static <T> T page(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    private <T> T page(Class<T> cls) {
        // Reads main2 on each call, so it follows a re-login or a rotation.
        return page(main2.getSupportFragmentManager(), cls);
    }

    /** Selects a tab of a tabbed page and returns the page that it shows. */
    private static Fragment tab(android.support.v4.view.ViewPager pager, FragmentManager fm, int i) {
        // Selecting the item and idling lets the pager create the page. The tag follows the pager
        // adapter's "android:switcher:<id>:<position>" naming, built from R.id.sview, so it only
        // finds pages of a pager with that id.
        pager.setCurrentItem(i);
        idle();
        return fm.findFragmentByTag("android:switcher:" + R.id.sview + ":" + i);
    }

    private Fragment settings(int i) {
        // Selects tab i again on every call instead of caching the page, which matters after the
        // tabs are rebuilt.
        frag_Fragment sets = page(frag_Fragment.class);
        return tab(sets.mview, sets.getChildFragmentManager(), i);
    }

    private static ListView list(Fragment f, int id) {
        // The page's view must already exist, or this throws.
        return (ListView) f.getView().findViewById(id);
    }

    /** The texts of row i of a list. */
    private static java.util.List<String> row(ListView lv, int i) {
        // Builds a fresh row view with no recycled view, so rows outside the screen can be read
        // too, e.g. row 1 of the sell list gives [玉米, 20, 不操作, 8, 选].
        return texts(lv.getAdapter().getView(i, null, lv));
    }

    private static void clickAndConfirm(View button) {
        // Reset first so getLatestDialog returns the dialog opened by this click, not an older
        // one.
        ShadowDialog.reset();
        button.performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(toast()));
        // Reset after the match, so a later waitToast cannot match this same toast again.
        ShadowToast.reset();
    }

    @Test
    public void mainShowsTheReplyOnAllPages() throws Exception {
        ListView cmds = page(frag3.class).lv;
        assertEquals(3, cmds.getAdapter().getCount());
        assertEquals("开始挂机", cmds.getAdapter().getItem(0));

        frag_Fragment sets = page(frag_Fragment.class);
        assertEquals(4, sets.mtab.getTabCount());
        assertEquals("宠物", sets.mtab.getTabAt(3).getText().toString());
        java.util.List<String> general = texts(settings(0).getView());
        assertTrue(general.contains("自动收取") && general.contains("自动签到"));
        View sell = settings(1).getView();
        assertEquals("物品", ((TextView) sell.findViewById(R.id.h1)).getText().toString());
        assertEquals("自动卖物品", ((TextView) sell.findViewById(R.id.ck1)).getText().toString());
        assertEquals("[玉米, 20, 不操作, 8, 选]", row(list(settings(1), R.id.plv), 1).toString());
        assertEquals("[鸡蛋, 3, 不操作, 0, 选]", row(list(settings(2), R.id.plv), 0).toString());
        assertEquals("[小白-3, 选]", row(list(settings(3), R.id.lv), 0).toString());

        // Products and orders arrive after login, so the test runs delayed work and then polls
        // until both lists hold two rows.
        idleFor(1000);
        waitFor(() -> list(page(frag_build.class), R.id.lv1).getCount() == 2 && list(page(frag_ord.class), R.id.lv1).getCount() == 2);
        assertEquals("[小麦田, 50%, 00:30:00, p1, 选]", row(list(page(frag_build.class), R.id.lv1), 0).toString());
        assertEquals("[牛奶站, 牛奶x5, 加急, 双倍, o2]", row(list(page(frag_ord.class), R.id.lv1), 1).toString());
        frag_qita other = page(frag_qita.class);
        assertEquals(2, other.mtab.getTabCount());
        assertEquals("日志", other.mtab.getTabAt(1).getText().toString());
    }

    @Test
    public void pagesComeBackAfterRotation() throws Exception {
        // Recreating stands in for a rotation; the old activity is gone, so main2 must be read
        // again from screen.
        screen.recreate();
        main2 = screen.get();
        idle();
        assertEquals(3, page(frag3.class).lv.getAdapter().getCount());
        assertEquals("[小白-3, 选]", row(list(settings(3), R.id.lv), 0).toString());
        idleFor(1000);
        assertEquals(2, list(page(frag_build.class), R.id.lv1).getCount());
    }

    @Test
    public void commandsGoOutAfterTheirConfirm() throws Exception {
        ListView cmds = page(frag3.class).lv;
        // Item 0 is sent with no dialog, so its toast follows at once.
        cmds.performItemClick(cmds.getAdapter().getView(0, null, cmds), 0, 0);
        waitToast("已发送命令：开始挂机");

        ShadowDialog.reset();
        // Item 1 asks first. After the positive button the test waits 300 ms and expects no toast.
        // The sent toast comes only after the negative button.
        cmds.performItemClick(cmds.getAdapter().getView(1, null, cmds), 1, 1);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确定要停止挂机吗？"));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Thread.sleep(300);
        idle();
        assertEquals(null, toast());
        cmds.performItemClick(cmds.getAdapter().getView(1, null, cmds), 1, 1);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        waitToast("已发送命令：停止挂机");
    }

    @Test
    public void withoutTheServerACommandShowsTheNetworkToast() throws Exception {
        // With the server down the request fails, and the network toast shows instead of the sent
        // one.
        stopServer();
        ListView cmds = page(frag3.class).lv;
        cmds.performItemClick(cmds.getAdapter().getView(0, null, cmds), 0, 0);
        waitToast("连接网络不通，获取不了信息，检查网络!");
    }

    /**
     * Picks item by position in sp1 and fixes sp2 at position 1, which the rows show as 卖掉, then
     * fills count and cost and presses add. For example, item 2 with "5" and "7" adds the row [番茄,
     * 5, 卖掉, 7, 选].
     */
    private void add(View page, int item, String count, String cost) {
        ((Spinner) page.findViewById(R.id.sp1)).setSelection(item);
        ((Spinner) page.findViewById(R.id.sp2)).setSelection(1);
        ((EditText) page.findViewById(R.id.t1)).setText(count);
        ((EditText) page.findViewById(R.id.t2)).setText(cost);
        page.findViewById(R.id.addbt).performClick();
    }

    @Test
    public void itemsAreAddedByNameOnce() {
        Fragment sell = settings(1);
        // The non-numeric count "x" is rejected with a toast and nothing is added.
        add(sell.getView(), 2, "x", "7");
        assertEquals("请输入数量要数字类型", toast());
        add(sell.getView(), 2, "5", "7");
        assertEquals("添加物品成功！", toast());
        ListView lv = list(sell, R.id.plv);
        // The list grows from its two default rows to 3, with the new item placed at row 0.
        assertEquals(3, lv.getCount());
        assertEquals("[番茄, 5, 卖掉, 7, 选]", row(lv, 0).toString());
        // Item 0 is already listed, so adding it again only gives the duplicate toast and the
        // count stays 3.
        add(sell.getView(), 0, "5", "7");
        assertEquals("已经有重复的物品添加了，先删除原来的物品", toast());
        assertEquals(3, lv.getCount());
    }

    @Test
    public void checkedItemsAreDeletedAfterConfirm() {
        Fragment sell = settings(1);
        ListView lv = list(sell, R.id.plv);
        // With nothing checked, delete shows a toast and opens no dialog.
        sell.getView().findViewById(R.id.delbt).performClick();
        assertEquals("请选择要删除的列表勾起来", toast());
        // Checking the box in a freshly built row still marks the item, as the dialog then counts
        // one record.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ck).performClick();
        ShadowDialog.reset();
        sell.getView().findViewById(R.id.delbt).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("你确定要删除这1条记录吗?"));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Row 0 is gone, and 玉米, formerly row 1, moves up.
        assertEquals(1, lv.getCount());
        assertEquals("玉米", row(lv, 0).get(0));
    }

    @Test
    public void savedItemsComeBackAtTheNextLogin() throws Exception {
        View sell = settings(1).getView();
        add(sell, 2, "5", "7");
        ((CheckBox) sell.findViewById(R.id.ck1)).setChecked(false);
        sell.findViewById(R.id.savebt).performClick();
        waitToast("保存成功");

        // A second login builds a new activity, and main2 is replaced so settings() reads its
        // pages.
        main2 = login(start(true));
        Fragment again = settings(1);
        assertEquals("[番茄, 5, 卖掉, 7, 选]", row(list(again, R.id.plv), 0).toString());
        assertFalse(((CheckBox) again.getView().findViewById(R.id.ck1)).isChecked());
    }

    @Test
    public void oneKeyAddReloadsTheTabs() throws Exception {
        // One-key add on tab 2 refills both tab 2 and tab 1, as the following rows show.
        clickAndConfirm(settings(2).getView().findViewById(R.id.onekey));
        waitToast("已添加常用物品");
        assertEquals("[面粉, 10, 不操作, 0, 选]", row(list(settings(2), R.id.plv), 0).toString());
        ListView sell = list(settings(1), R.id.plv);
        assertEquals(2, sell.getCount());
        assertEquals("[牛奶, 50, 卖掉, 3, 选]", row(sell, 1).toString());

        stopServer();
        // A reply whose settabs lists a single tab of ftype 4 makes the page rebuild with just
        // that tab, shown as frag_fuben at position 0.
        startServer("{\"settabs\":[{\"name\":\"宠物\",\"ftype\":4}]}");
        clickAndConfirm(settings(1).getView().findViewById(R.id.onekey));
        waitToast("已添加常用物品");
        assertEquals(1, page(frag_Fragment.class).mtab.getTabCount());
        assertTrue(settings(0) instanceof frag_fuben);
    }

    @Test
    public void petsAndGeneralSettingsSaveAndComeBack() throws Exception {
        Fragment pets = settings(3);
        ListView lv = list(pets, R.id.lv);
        // Pet row 1 starts checked and row 2 is checked here, so after re-login both rows 1 and 2
        // must be checked.
        assertTrue(((CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.ck1)).isChecked());
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.ck1).performClick();
        pets.getView().findViewById(R.id.savebt).performClick();
        waitToast("保存成功");
        View general = settings(0).getView();
        CheckBox sign = (CheckBox) withText(general, "自动签到");
        assertFalse(sign.isChecked());
        sign.performClick();
        withText(general, "保存").performClick();
        waitToast("保存成功");

        main2 = login(start(true));
        lv = list(settings(3), R.id.lv);
        for (int i = 1; i < 3; i++) {
            assertTrue(((CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.ck1)).isChecked());
        }
        assertTrue(((CheckBox) withText(settings(0).getView(), "自动签到")).isChecked());
    }

    @Test
    public void productsAndOrdersRefreshFromTheServer() throws Exception {
        idleFor(1000);
        ListView products = list(page(frag_build.class), R.id.lv1);
        // Row 0 is checked, then several refresh periods pass; the check must survive the list
        // being rebuilt.
        products.getAdapter().getView(0, null, products).findViewById(R.id.ck).performClick();
        idleFor(8000);
        assertTrue(((CheckBox) products.getAdapter().getView(0, null, products).findViewById(R.id.ck)).isChecked());
        stopServer();
        // The restarted server replies with one product and one order. frag_build.jsstr and
        // frag_ord.jsstr hold the received reply text, so the test waits on them before comparing
        // the lists.
        startServer("{\"product\":[{\"na\":\"菜园\",\"pro\":\"10%\",\"time\":\"01:00:00\",\"id\":\"p9\"}],"
                + "\"ords\":[{\"jianli\":\"鱼塘\",\"xuqiu\":\"鱼x3\",\"leixin\":\"普通\",\"teshu\":\"无\",\"id\":\"o9\"}]}");
        idleFor(5000);
        waitFor(() -> frag_build.jsstr.contains("菜园") && frag_ord.jsstr.contains("鱼塘"));
        idleFor(10000);
        assertEquals(1, list(page(frag_build.class), R.id.lv1).getCount());
        assertEquals(1, list(page(frag_ord.class), R.id.lv1).getCount());
        assertEquals("菜园", row(list(page(frag_build.class), R.id.lv1), 0).get(0));
        assertEquals("鱼塘", row(list(page(frag_ord.class), R.id.lv1), 0).get(0));

        // While paused, the replies still reach jsstr, but the lists keep their one row. Only
        // after resume do they show the two default rows again.
        screen.pause();
        stopServer();
        startServer("{}");
        idleFor(5000);
        waitFor(() -> frag_build.jsstr.contains("小麦田") && frag_ord.jsstr.contains("面包房"));
        idleFor(10000);
        assertEquals(1, products.getCount());
        assertEquals(1, list(page(frag_ord.class), R.id.lv1).getCount());
        screen.resume();
        idleFor(1000);
        assertEquals(2, products.getCount());
        assertEquals(2, list(page(frag_ord.class), R.id.lv1).getCount());
    }

    private static String html(frag_qita other, int i) {
        // Uses the same tag scheme as tab() without selecting the tab. It gives the data of the
        // last loadDataWithBaseURL on that WebView, or null before any load.
        Fragment web = other.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.sview + ":" + i);
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) web.getView()).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    @Test
    public void otherTabsShowTheirPagesAfterThePoll() throws Exception {
        frag_qita other = page(frag_qita.class);
        waitFor(() -> "<h3>公告</h3><p>今天服务器维护一小时。</p>".equals(html(other, 0)));
        // Tab 0 gets its page without being selected, while tab 1 is checked only after selecting
        // it.
        other.mtab.getTabAt(1).select();
        waitFor(() -> "<h3>日志</h3><p>收取小麦10个。</p>".equals(html(other, 1)));
        stopServer();
        // Page keys are cmd numbers, and 日志 is cmd 2, so only tab 1 is expected to change.
        startServer("{\"pages\":{\"1\":\"a\",\"2\":\"<p>收取玉米</p>\"}}");
        idleFor(5000);
        waitFor(() -> "<p>收取玉米</p>".equals(html(other, 1)));

        screen.pause();
        screen.resume();
        // After pause and resume, exactly one more qitacmd broadcast must go out within five
        // seconds.
        int asked = asked();
        idleFor(5000);
        assertEquals(asked + 1, asked());
    }

    private static int asked() {
        int n = 0;
        // Counts every broadcast sent since the app started, so callers compare counts taken
        // before and after.
        for (android.content.Intent i : shadowOf(app()).getBroadcastIntents()) if ("qitacmd".equals(i.getStringExtra("cmd"))) n++;
        return n;
    }

    @Test
    public void otherTabsThatComeLateArePolledToo() throws Exception {
        // The activity is started directly with a list value that is not a tab list, so the
        // other-tabs page starts empty.
        Main2Activity late = org.robolectric.Robolectric.buildActivity(Main2Activity.class,
                new android.content.Intent().putExtra("", new org.json.JSONObject().put("list", pack("不是列表")).toString())).setup().get();
        View decor = late.getWindow().getDecorView();
        // the soft keyboard halves the window: every page is measured again
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight() / 2, View.MeasureSpec.EXACTLY));
        idleFor(6000);
        // Each show carries a one-tab list. After the second, tab 0 holds 日志, and that tab must be
        // polled although it came after the first poll.
        late.show(new org.json.JSONObject().put("list", pack("{\"list\":[{\"na\":\"公告\",\"cmd\":1,\"ty\":\"web\"}]}")));
        late.show(new org.json.JSONObject().put("list", pack("{\"list\":[{\"na\":\"日志\",\"cmd\":2,\"ty\":\"web\"}]}")));
        frag_qita other = page(late.getSupportFragmentManager(), frag_qita.class);
        waitFor(() -> "<h3>日志</h3><p>收取小麦10个。</p>".equals(html(other, 0)));
        stopServer();
        // Only page 2 is overridden, so tab 0 changing proves the late tab is still being polled.
        startServer("{\"pages\":{\"2\":\"<p>收取玉米</p>\"}}");
        idleFor(5000);
        waitFor(() -> "<p>收取玉米</p>".equals(html(other, 0)));
    }
}
