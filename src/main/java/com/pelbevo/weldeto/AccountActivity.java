package com.pelbevo.weldeto;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.pelbevo.weldeto.fragment.ContactsFragment;
import com.pelbevo.weldeto.fragment.ConversationsFragment;
import com.pelbevo.weldeto.fragment.HomeFragment;
import com.pelbevo.weldeto.fragment.NotificationsFragment;
import com.pelbevo.weldeto.fragment.SearchFragment;
import com.pelbevo.weldeto.fragment.SocketFragment;

/**
 * Screen of a signed-in user: five tabs in a bottom navigation and a drawer to the account
 * screens. The headless SocketFragment keeps the socket session and fills in the drawer and the
 * tab counters through the public methods below.
 */
public class AccountActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private BottomNavigationView bottomNavigationView;
    private ImageView profilePictureImageView;
    private TextView usernameTextView;

    // The filters are saved as they change, so the search reloads however the filters screen
    // was left.
    private final ActivityResultLauncher<Intent> searchPreferencesLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> reloadSearch());

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Given the toolbar, the toggle handles the navigation icon's clicks itself.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        profilePictureImageView = header.findViewById(R.id.nav_header_photo);
        usernameTextView = header.findViewById(R.id.nav_header_username);
        navigationView.setNavigationItemSelectedListener(item -> {

            drawerLayout.closeDrawer(GravityCompat.START);

            int id = item.getItemId();
            if (id == R.id.nav_edit_profile) {
                startActivity(new Intent(this, EditProfileActivity.class));
            } else if (id == R.id.nav_manage_photos) {
                startActivity(new Intent(this, ManagePhotosActivity.class));
            } else if (id == R.id.nav_settings) {
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (id == R.id.nav_subscribe) {
                startActivity(new Intent(this, SubscribeActivity.class));
            }

            // Entries open other screens, so none stays checked.
            return false;
        });

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(item -> {

            showTab(item.getItemId());
            return true;
        });

        // After a recreation the fragment manager restores the socket fragment and the tabs
        // itself.
        if (savedInstanceState == null) {

            SharedPreferences preferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
            // Headless: it has no view, it only lives as long as this screen.
            getSupportFragmentManager().beginTransaction()
                    .add(SocketFragment.newInstance(preferences.getString("PHPSESSID", null)), "socket")
                    .commit();

            // The bottom navigation starts on its first item without calling its listener.
            showTab(R.id.tab_home);
        }
    }

    /**
     * Tabs are hidden and shown, never replaced: a destroyed fragment cancels every request tagged
     * with this activity (NetworkRequest tags by the context's class), the socket's auth
     * included, and each tab keeps its list and socket listeners while another one shows.
     */
    private void showTab(int tabId) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Menu tabs = bottomNavigationView.getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            int id = tabs.getItem(i).getItemId();
            Fragment fragment = fragmentManager.findFragmentByTag(tabTag(id));
            if (fragment != null && id != tabId) {
                transaction.hide(fragment);
            }
        }

        Fragment tab = fragmentManager.findFragmentByTag(tabTag(tabId));
        if (tab == null) {
            transaction.add(R.id.account_container, createTab(tabId), tabTag(tabId));
        } else {
            transaction.show(tab);
        }

        transaction.commit();
    }

    private String tabTag(int tabId) {
        return "tab" + tabId;
    }

    private Fragment createTab(int tabId) {

        if (tabId == R.id.tab_search) {
            return new SearchFragment();
        } else if (tabId == R.id.tab_requests) {
            return new ContactsFragment();
        } else if (tabId == R.id.tab_messages) {
            return new ConversationsFragment();
        } else if (tabId == R.id.tab_notifications) {
            return new NotificationsFragment();
        }

        return new HomeFragment();
    }

    private void reloadSearch() {

        SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(tabTag(R.id.tab_search));
        // A search tab not opened yet reads the new filters when it is first created.
        if (searchFragment != null && searchFragment.getView() != null) {
            searchFragment.reloadProfiles();
        }
    }

    /**
     * Shows the count as a badge on the tab; a count of 0 removes the badge.
     */
    public void updateTabCounter(int tabId, int count) {

        if (count > 0) {
            bottomNavigationView.getOrCreateBadge(tabId).setNumber(count);
        } else {
            bottomNavigationView.removeBadge(tabId);
        }
    }

    public void updateProfilePicture(String url) {

        GlideApp.with(this).load(url).circleCrop().into(profilePictureImageView);
    }

    public void updateProfileData(String name) {

        usernameTextView.setText(name);
    }

    /**
     * Reads the account type SocketFragment has just saved: a premium account has nothing to
     * subscribe to.
     */
    public void updateNavigationDrawer() {

        SharedPreferences preferences = getSharedPreferences("com.pelbevo.weldeto", Context.MODE_PRIVATE);
        boolean isPremium = preferences.getBoolean("isPremium", false);
        navigationView.getMenu().findItem(R.id.nav_subscribe).setVisible(!isPremium);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.account_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_search_filters) {
            searchPreferencesLauncher.launch(new Intent(this, SearchPreferencesActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Back closes an open drawer before it leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
