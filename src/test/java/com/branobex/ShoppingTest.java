package com.branobex;

import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branobex.activity.HomeScreen;
import com.branobex.constants.ErrorMsg;
import com.branobex.fragment.CartFragment;
import com.branobex.fragment.OrderHistoryFragment;
import com.branobex.fragment.ProductDetailListFragment;
import com.branobex.fragment.ProductListFragment;
import com.branobex.fragment.ProfileFragment;
import com.branobex.fragment.ReOrderFragment;
import com.branobex.view.ViewTargets;
import com.github.amlcurran.showcaseview.ShowcaseView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, drawer, products, product details and cart. */
public class ShoppingTest extends ShopTestCase {

    static RecyclerView productGrid(HomeScreen home) {
        waitUntil(() -> shown(home) instanceof ProductListFragment);
        return listWithRows(shown(home).getView(), R.id.productList, 3);
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String badge(HomeScreen home) {
        waitUntil(() -> home.findViewById(R.id.menu_badge) != null);
        return text(home.findViewById(R.id.toolbar_actionbar), R.id.menu_badge);
    }

    /** The pager's page that shows the named product. */
    static View page(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.productName).startsWith(name)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page shows " + name);
    }

    static void addFromGrid(HomeScreen home, int position) {
        row(productGrid(home), position).findViewById(R.id.addToCart).performClick();
        waitForToast("Products added to cart");
        ShadowToast.reset();
    }

    static RecyclerView openCart(HomeScreen home, int rows) {
        shadowOf(home).clickMenuItem(R.id.item_samplebadge);
        waitUntil(() -> shown(home) instanceof CartFragment);
        return listWithRows(shown(home).getView(), R.id.cartList, rows);
    }

    @Test
    public void theDrawerShowsTheUserAndOpensEachScreen() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar_actionbar);
        try {
            ViewTargets.navigationButtonViewTarget(toolbar);
        } catch (ViewTargets.MissingViewException e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        View drawerView = home.findViewById(R.id.fragment_drawer);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888));
        // The drawer slides while it is drawn.
        waitUntil(() -> {
            home.getWindow().getDecorView().draw(canvas);
            return drawer.isDrawerOpen(drawerView);
        });
        home.onBackPressed();
        waitUntil(() -> {
            home.getWindow().getDecorView().draw(canvas);
            return !drawer.isDrawerOpen(drawerView);
        });

        Class<?>[] screens = {ReOrderFragment.class, ProductListFragment.class, null, OrderHistoryFragment.class, ProfileFragment.class};
        for (int position : new int[]{1, 3, 4, 0}) {
            selectDrawerItem(home, position);
            assertEquals(screens[position], shown(home).getClass());
        }
    }

    @Test
    public void aFirstTimeCustomersHomeIsTheProductListWithoutReorderAndAReturningOnesIsReorder() {
        registerCustomer("Meena", "9123456780");
        HomeScreen firstTime = signIn("9123456780", "pass1");
        RecyclerView grid = productGrid(firstTime);
        assertEquals("Aqua Pure 20 ltr can", text(row(grid, 0), R.id.productName));
        selectDrawerItem(firstTime, 2);
        assertEquals(ErrorMsg.REORDER_ERROR_MSG, ShadowToast.getTextOfLatestToast());

        new com.branobex.utils.SharedPrefs(firstTime).clearPrefsValue();
        HomeScreen returning = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        waitUntil(() -> shown(returning) instanceof ReOrderFragment);
    }

    @Test
    public void theFirstRunTourStepsOnEachTapAndIsSavedWhenDone() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        home.finish();
        com.branobex.utils.SharedPrefs prefs = new com.branobex.utils.SharedPrefs(home);
        prefs.savePreferences(home, "pref_showcase", "");
        HomeScreen touring = Robolectric.buildActivity(HomeScreen.class).setup().get();
        badge(touring);
        ShowcaseView tour = find(touring.getWindow().getDecorView(), ShowcaseView.class);
        Button next = find(tour, Button.class);
        String[] titles = {"Reorder", "My Cart"};
        for (String title : titles) {
            next.performClick();
            assertEquals(title, titleOf(tour));
        }
        assertEquals("Close", next.getText().toString());
        next.performClick();
        assertEquals("showcase", pref("pref_showcase"));
    }

    private static String titleOf(ShowcaseView tour) {
        try {
            java.lang.reflect.Field field = ShowcaseView.class.getDeclaredField("textDrawer");
            field.setAccessible(true);
            Object drawer = field.get(tour);
            java.lang.reflect.Field title = drawer.getClass().getDeclaredField("titleString");
            title.setAccessible(true);
            return String.valueOf(title.get(drawer));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void addOneFromTheGridUpdatesTheBadge() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        assertEquals("0", badge(home));
        selectDrawerItem(home, 1);
        addFromGrid(home, 0);
        addFromGrid(home, 0);
        assertEquals("2", pref("user_cart_count"));
        waitUntil(() -> "2".equals(badge(home)));
    }

    @Test
    public void homeOpensWithAnEmptyBadgeBeforeAnyCartCountIsSaved() {
        signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        RuntimeEnvironment.getApplication().getSharedPreferences("branobex_prefs", 0).edit().remove("user_cart_count").commit();
        assertEquals("0", badge(Robolectric.buildActivity(HomeScreen.class).setup().get()));
    }

    @Test
    public void leavingAScreenBeforeItsReplyArrivesKeepsTheAppRunning() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        leaveBeforeTheReply(home, () -> {
            shadowOf(home).clickMenuItem(R.id.item_samplebadge);
            home.getFragmentManager().executePendingTransactions();
        });
        leaveBeforeTheReply(home, () -> {
            home.onNavigationDrawerItemSelected(1);
            home.getFragmentManager().executePendingTransactions();
        });
        selectDrawerItem(home, 1);
        RecyclerView grid = productGrid(home);
        leaveBeforeTheReply(home, () -> row(grid, 0).findViewById(R.id.addToCart).performClick());
        selectDrawerItem(home, 1);
        row(productGrid(home), 1).performClick();
        waitUntil(() -> shown(home) instanceof ProductDetailListFragment);
        View detail = shown(home).getView();
        leaveBeforeTheReply(home, () -> detail.findViewById(R.id.btn_addCart).performClick());
        assertTrue(shown(home) instanceof ProductListFragment);
        // Both adds reached the cart.
        openCart(home, 2);
    }

    @Test
    public void theDetailPagerAddsTheQuantityOfThePageShown() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        selectDrawerItem(home, 1);
        row(productGrid(home), 0).performClick();
        waitUntil(() -> shown(home) instanceof ProductDetailListFragment);
        View detail = shown(home).getView();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        View page = page(pager, "Aqua Pure");
        page.findViewById(R.id.btn_plus).performClick();
        assertTrue(page.findViewById(R.id.btn_minus).isEnabled());
        page.findViewById(R.id.btn_plus).performClick();
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);
        detail.findViewById(R.id.btn_addCart).performClick();
        waitForToast("Products Added to Cart");
        assertEquals("3", pref("user_cart_count"));
    }

    @Test
    public void addThreeFromTheDetailPager() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        selectDrawerItem(home, 1);
        row(productGrid(home), 1).performClick();
        waitUntil(() -> shown(home) instanceof ProductDetailListFragment);
        View detail = shown(home).getView();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager, "Bisleri");
        page.findViewById(R.id.btn_plus).performClick();
        page.findViewById(R.id.btn_plus).performClick();
        assertEquals("3", text(page, R.id.tv_count));
        assertEquals("Water Cost : `210", text(page, R.id.waterCost));
        detail.findViewById(R.id.btn_addCart).performClick();
        waitForToast("Products Added to Cart");
        assertEquals("3", pref("user_cart_count"));

        RecyclerView cart = openCart(home, 1);
        assertEquals("3", text(row(cart, 0), R.id.tv_count));
    }

    @Test
    public void changeAQuantityAndRemoveALineInTheCart() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        selectDrawerItem(home, 1);
        addFromGrid(home, 0);
        addFromGrid(home, 1);
        RecyclerView cart = openCart(home, 2);
        View cartView = shown(home).getView();
        assertEquals("`130", text(cartView, R.id.total));

        row(cart, 0).findViewById(R.id.btn_plus).performClick();
        assertTrue(row(cart, 0).findViewById(R.id.btn_minus).isEnabled());
        waitUntil(() -> "`190".equals(text(cartView, R.id.total)));
        RecyclerView reloaded = listWithRows(cartView, R.id.cartList, 2);
        assertEquals("2", text(row(reloaded, 0), R.id.tv_count));
        assertEquals("`120", text(row(reloaded, 0), R.id.totalPrice));
        assertEquals("3", pref("user_cart_count"));

        row(reloaded, 0).findViewById(R.id.removeItem).performClick();
        waitUntil(() -> "`70".equals(text(cartView, R.id.total)));
        row(listWithRows(cartView, R.id.cartList, 1), 0).findViewById(R.id.removeItem).performClick();
        waitUntil(() -> cartView.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        assertEquals("0", pref("user_cart_count"));
    }

    @Test
    public void continueIsBlockedByAMinimumAndAddMoreOpensTheProducts() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        selectDrawerItem(home, 1);
        addFromGrid(home, 2);
        openCart(home, 1);
        View cartView = shown(home).getView();
        cartView.findViewById(R.id.btn_continue).performClick();
        assertEquals("Minimum quantity for Kinley 20 ltr can is 2!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof CartFragment);

        cartView.findViewById(R.id.btn_add_more).performClick();
        productGrid(home);
    }

    @Test
    public void pricesShowTheSpecialOverTheStruckPrice() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        selectDrawerItem(home, 1);
        RecyclerView grid = productGrid(home);
        View plain = row(grid, 0), special = row(grid, 1);
        assertEquals("`60.0", text(plain, R.id.productRate));
        assertEquals(View.GONE, plain.findViewById(R.id.sellingPrice).getVisibility());
        assertEquals(0, ((TextView) plain.findViewById(R.id.productRate)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("`70.0", text(special, R.id.sellingPrice));
        assertEquals(View.VISIBLE, special.findViewById(R.id.sellingPrice).getVisibility());
        assertTrue((((TextView) special.findViewById(R.id.productRate)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The special row's holder, bound again to the plain product, drops the strike.
        grid.getAdapter().bindViewHolder(grid.getChildViewHolder(special), 0);
        assertEquals(0, ((TextView) special.findViewById(R.id.productRate)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void offlineTheProductListGivesWayToTheSnackbar() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        selectDrawerItem(home, 1);
        assertEquals(View.GONE, shown(home).getView().findViewById(R.id.totalLayout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_sn).getVisibility());
    }

    @Test
    public void backTwiceExits() {
        HomeScreen home = signIn(SEEDED_MOBILE, SEEDED_PASSWORD);
        waitUntil(() -> shown(home) instanceof ReOrderFragment);
        home.onBackPressed();
        assertEquals("Tap back once more to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
