/*
 * Walks the user through a multi-step posting form one fetched page at a time: each screen lists
 * the radio choices of a form page, and picking one posts that choice and loads the next page. The
 * root instance starts with no page in the session. It fetches the saved location URL, and it
 * either logs in with stored credentials in the background or opens the login screen. Each reply
 * arrives in onTaskFinished, which follows a post link, shows section choices in place, or hands
 * the page through the "POST_PAGE" session value to a new instance or the compose screen. Child
 * instances pass their result up and finish, so the chain unwinds back to the root.
 */
package com.lorvitix.craigslist.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lorvitix.craigslist.R;
import com.lorvitix.craigslist.net.LoginCallback;
import com.lorvitix.craigslist.net.LoginPage;
import com.lorvitix.craigslist.net.PageFetcher;
import com.lorvitix.craigslist.net.PostFormPage;
import com.lorvitix.craigslist.net.PostPageType;
import com.lorvitix.craigslist.net.TaskListener;
import com.lorvitix.craigslist.state.AppSession;
import com.lorvitix.craigslist.state.KeyValue;
import com.lorvitix.craigslist.state.FormOption;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.Iterator;

public class PostSelectionActivity extends GDListActivity
                                   implements TaskListener, LoginCallback {
    
    /**
     * Request codes that tell onActivityResult whether a login screen or a later selection step
     * has returned.
     */
    private final static int REQUEST_LOGIN = 8891;
    private final static int REQUEST_SELECT_POST = 8892;
    
    private int modeSection = 1;
    private int modeCategory = 2;
    private int modeArea = 3;
    
    /**
     * Read from the "type" extra and used only in the title; callers here pass "Category" or
     * "Area".
     */
    private String selectionType;
    /**
     * Section titles dropped from the section list by exact, case-sensitive match in
     * onTaskFinished.
     */
    private static String excludedTypes [] = { "Job Offered", "Gig Offered", "Personal / Romance", "Housing Offered", "Housing Wanted", "Event" };

    /**
     * Keeps the Export item from being added twice; onHandleActionBarItemClick expects it at
     * action bar position 0.
     */
    private boolean accountItemShown = false;
    /**
     * The page whose form action and hidden field the next choice is posted to; a child takes it
     * from the session, and the root creates an empty one.
     */
    private PostFormPage postSession = null;
    /**
     * FormOption rows behind the adapter; openPostItem indexes this list by the clicked list
     * position.
     */
    ArrayList items;
    private PostSelectionAdapter adapter;
    private ProgressDialog progressDialog = null;
    
    /**
     * True only for the instance that found no page in the session; it restarts from the location
     * page instead of finishing.
     */
    private boolean rootInstance = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        this.selectionType = extras.getString("type");
        
        // A page left in the session by a parent step makes this a child; a null result makes this
        // the root.
        this.postSession = (PostFormPage)AppSession.removeValue("POST_PAGE");
        
        items = new ArrayList();
        adapter = new PostSelectionAdapter(this, this, items);
        setListAdapter(adapter);
                
        getListView().setOnItemClickListener(new PostSelectionItemClickListener(this));
        
        ListView list = getListView();
        list.setDivider(new ColorDrawable(0xFF999999));
        list.setDividerHeight(0); 
        
        this.setTitle("New Post - Choose " + this.selectionType);
        
        // A child shows the page's radio options unfiltered; the exclusion list is applied only to
        // section pages in onTaskFinished.
        if (postSession != null) {
            ArrayList options = this.postSession.getRadioOptions();
            items.clear();
            items.addAll(options);
            adapter.notifyDataSetChanged();
        } else {
            // When a child step finishes, the root instance reloads the location instead of
            // finishing.
            this.rootInstance = true;
            this.postSession = new PostFormPage();
            loadLocation();
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String name = pref.getString("LOGIN_NAME", null);
            String pass = pref.getString("LOGIN_PASS", null);
            // Credentials count only when both name and password are non-null and non-empty.
            boolean hasCredentials = !((name == null || name.length() == 0) ||
                              (pass == null || pass.length() == 0));
            if (hasCredentials) {
                boolean loggedIn = AppSession.isSessionFresh();
                // With a stale session, cookies are reset and a background login starts; its
                // outcome comes back through onLoginResult or onCaptchaRequired.
                if (!loggedIn) {
                    AppSession.resetCookies();
                    String username = null;
                    String password = null;
                    LoginPage home = new LoginPage();
                    SharedPreferences preferences = 
                        PreferenceManager.getDefaultSharedPreferences(this);
                    username = preferences.getString("LOGIN_NAME", null);
                    password = preferences.getString("LOGIN_PASS", null);
                    if (username != null && password != null) {
                        home.startLogin(username, password, this);
                    }
                } else {
                    showAccountItem();
                }
            } else {
                // With no saved credentials the login screen opens, and when it returns with data
                // onActivityResult adds the account item.
                openLogin();
            }
        }
        
        // Replaces the action bar home icon with the posting icon.
        ImageButton button = (ImageButton)getGDActionBar().findViewById(R.id.gd_action_bar_home_item);
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_post));
    }
    
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle extras = new Bundle();
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_LOGIN);
    }
    
    private void showAccountItem() {
        if (!accountItemShown) {
            accountItemShown = true;
            addActionBarItem(ActionBarItem.Type.Export);
        }
    }

    private void openAccountPage() {
        Intent intent = new Intent(this, BrowserActivity.class);
        Bundle b = new Bundle();
        b.putString("url", "https://accounts.craigslist.org/");
        intent.putExtras(b);
        startActivity(intent);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns with no data change nothing, such as a child closed with back without setting a
        // result.
        if (data != null) {
            if (requestCode == REQUEST_LOGIN) {
                showAccountItem();
            }
            else if (requestCode == REQUEST_SELECT_POST) {
                // A child passes the result to its parent and closes, so the stack of selection
                // screens unwinds; the root then reloads the location page to begin a new post.
                if (!rootInstance) {
                    setResult(resultCode, data);
                    finish();
                } else {
                    loadLocation();
                }
            }
        }
    }
    
    private void showProgress() {
        // The last argument makes the dialog cancelable, so back dismisses it.
        progressDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, true);
    }
    
    private void hideProgress() {
        // An IllegalArgumentException from cancel is ignored, and the field is cleared either way,
        // so a second call does nothing.
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
            }
            catch (IllegalArgumentException e) {
            }
        }
        progressDialog = null;
    }
        
    private void loadLocation() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String url = pref.getString("LOCATION_URL", null);
        // Without a saved location nothing is fetched and no progress dialog appears.
        if (url == null) return;
        
        postSession.loadUrl(url, this);
        showProgress();     
    }
    
    @Override
    public final void onTaskFinished(PageFetcher task) {
        // Both loadLocation and openPostItem start PostFormPage tasks with this activity as
        // listener, so the cast holds for the tasks started here.
        PostFormPage page = (PostFormPage)task;
        if (!task.succeeded) {
            hideProgress();
            return;
        }
        String postLink = page.getPostLink();
        PostPageType pageType = page.getPageType();
        // A page that only carries a post link is followed on the same page object; the progress
        // dialog stays up until the final page arrives.
        if (postLink != null) {
            page.loadUrl(postLink, this);
            return;
        }

        // The section list is rebuilt from postSession's options, minus excluded titles, with "For
        // Sale" moved to the front; for example [Housing Offered, Community, For Sale] becomes
        // [For Sale, Community].
        if (pageType == PostPageType.POST_PAGE_SECTION) {
            hideProgress();
            ArrayList options = this.postSession.getRadioOptions();
            items.clear();
            Iterator iter = options.iterator();
            while (iter.hasNext()) {
                FormOption option = (FormOption)iter.next();
                boolean accepted = true;
                for (String s : excludedTypes) {
                    if (option.title.compareTo(s) == 0) {
                        accepted = false;
                        break;
                    }
                }
                if (!accepted)
                    continue;
                if (option.title.compareTo("For Sale") == 0)
                    items.add(0, option);
                else
                    items.add(option);
            }
            
            adapter.notifyDataSetChanged();
        }
        else if (pageType == PostPageType.POST_PAGE_CATEGORY) {
            hideProgress();
            Intent intent = new Intent(this, PostSelectionActivity.class);
            Bundle extras = new Bundle();
            extras.putString("type", "Category");
            AppSession.putValue("POST_PAGE", page);
            intent.putExtras(extras);
            this.startActivityForResult(intent, REQUEST_SELECT_POST);
        }
        else if (pageType == PostPageType.POST_PAGE_SUBURB) {
            hideProgress();
            Intent intent = new Intent(this, PostSelectionActivity.class);
            Bundle extras = new Bundle();
            extras.putString("type", "Area");
            AppSession.putValue("POST_PAGE", page);
            intent.putExtras(extras);
            this.startActivityForResult(intent, REQUEST_SELECT_POST);
        }
        else if (pageType == PostPageType.POST_PAGE_AREA) {
            hideProgress();
            Intent intent = new Intent(this, PostSelectionActivity.class);
            Bundle extras = new Bundle();
            extras.putString("type", "Area");
            AppSession.putValue("POST_PAGE", page);
            intent.putExtras(extras);
            this.startActivityForResult(intent, REQUEST_SELECT_POST);
        }
        else if (pageType == PostPageType.POST_PAGE_COMPOSE) {
            // The compose page goes to the compose screen the same way, and its result returns
            // under REQUEST_SELECT_POST so the chain can unwind.
            hideProgress();
            Intent intent = new Intent(this, PostComposeActivity.class);
            Bundle extras = new Bundle();
            AppSession.putValue("POST_PAGE", page);
            intent.putExtras(extras);
            this.startActivityForResult(intent, REQUEST_SELECT_POST);
        }
        else {
            hideProgress();
            // An unrecognized page type only hides the progress dialog and is logged; the list
            // stays as it was.
            Log.d("PostSelectionActivity", "unknown type " + pageType);
        }
    }

    /**
     * Posts the choice at position to the current page's form action. The parameters are the
     * item's name/value pair, then the page's hidden field if there is one, then go=Continue.
     * The reply arrives in onTaskFinished.
     */
    final void openPostItem(int position) {
        String postUrl = this.postSession.getFormAction();
        // Position must be a valid index into items, which matches the adapter's rows.
        FormOption item = (FormOption)items.get(position);
        ArrayList params = new ArrayList();
        KeyValue kv = new KeyValue(item.name, item.value);
        params.add(kv);
        KeyValue hidden = this.postSession.getHiddenField();
        if (hidden != null) params.add(hidden);
        KeyValue go = new KeyValue("go", "Continue");
        params.add(go);
        // A fresh page object carries the reply, so postSession still describes the page this
        // screen shows.
        PostFormPage task = new PostFormPage();
        task.setParams(params);
        
        task.loadUrl(postUrl, this);
        showProgress();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_post_selection, menu);
        
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_item_login:
              openLogin();
              return true;
          case R.id.menu_item_password:
              openAccountPage();
              return true;
          }
        // Ids other than the two handled here are reported as not consumed.
        return false;
    }

    @Override
    public final void onCaptchaRequired(LoginPage task) {
        // A login that asks for a captcha cannot finish in the background, so the interactive
        // login screen opens.
        openLogin();
    }

    @Override
    public final void onLoginResult(boolean succeeded, String result) {
        if (succeeded) {
            showAccountItem();
        }
        else {
            // On a failed login the stored password is removed, so a later root instance finds no
            // credentials and goes straight to the login screen.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("LOGIN_PASS");
            editor.commit();
            
            openLogin();
        }
    }

    @Override
    public final boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Position 0 is the Export item added by showAccountItem, the only item this activity adds.
        switch (position) {
        case 0:
          // open account
          openAccountPage();
          return true;
        default:
          return super.onHandleActionBarItemClick(item, position);
        }        
    }

}
