/*
 * Lets the user tick which installed apps are included and saves the unticked package names to
 * shared preferences under appBlackList. On create, a worker thread loads installed packages once
 * into the static cachedAppList, applies the saved set, and returns the non-system apps sorted
 * with ticked rows first. The main-looper handler then shows that list and clears isInitializing.
 * Shown rows are the same AppItem objects as the cache entries. copySelectionsToCache still copies
 * states back by package name before filtering or saving. Select-all, the system-app filter and
 * saving are refused until loading ends. Saving happens on Back or on the back icon.
 */
package com.meldarel.touch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.util.AppUtils;
import app.item.UpdateDialogs;
import app.item.AppListAdapter;
import app.item.AppItem;

import com.meldarel.touch.base.BaseInfoLocal;
import com.meldarel.yoyovpn.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppFilterActivity extends AppCompatActivity {
    public ProgressBar progressBar;
    /**
     * The rows currently shown; it is replaced whenever a sort or filter rebuilds the list.
     */
    public List<AppItem> appList;
    public RecyclerView recyclerView;
    /**
     * The application context, set in onCreate before setupViews starts the worker thread that
     * reads it.
     */
    public Context context;
    public AppListAdapter adapter;

    /**
     * Static, so it outlives this activity. It is rebuilt only when null or empty, so apps
     * installed after the first load stay absent for the rest of the process.
     */
    public static List<AppItem> cachedAppList;

    /**
     * These rows are forced ticked and marked unchangeable at load, and select-all skips them.
     */
    public static final List<String> protectedPackages=Arrays.asList("com.android.browser"
            ,"com.google.android.gsf","com.google.android.gms"
            ,"com.android.vending","com.google.android.gsf.login","com.google.android.overlay.gmsconfig");

    public final int msgLoadApps=100;
    // true until the app list has been loaded
    public boolean isInitializing =true;

    @SuppressLint("HandlerLeak")
    public final Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case msgLoadApps:
                    showAppList();
                    progressBar= UpdateDialogs.hideProgress(AppFilterActivity.this,progressBar);
                    isInitializing =false;
                    break;
            }
        }
    };

    /**
     * Stores only unticked package names, so ticking every app saves an empty set. On load, only a
     * missing set means no saved choice, and the load-time defaults stay.
     */
    public final void saveAppSelection(List<AppItem> apps){
        // Example: A ticked and B unticked gives the set {B}.
        Set<String>sets=new HashSet<>();
        for (int i = 0; i < apps.size(); i++) {
            AppItem item=apps.get(i);
            boolean appStatus=item.isChecked();
            if (!appStatus)sets.add(item.getPackageName());
        }
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(BaseInfoLocal.appName, Context.MODE_PRIVATE);
        AppUtils.putPref(sharedPreferences,BaseInfoLocal.appBlackList,sets);
    }

    /**
     * Copies the shown states into the cache and saves the whole cache, so the ticks of hidden
     * system apps are stored too.
     */
    public final void saveAndFinish(){
        if (isInitializing){
            UpdateDialogs.showToast(AppFilterActivity.this,getString(R.string.tips_initiating_applist));
            return;
        }
        List<AppItem> showingList=adapter.getItems();
        copySelectionsToCache(showingList);
        saveAppSelection(cachedAppList);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            // A long press of Back ends the whole process. Only the first repeat of a held key
            // carries the long-press flag, so it acts once per press.
            if (event.isLongPress()){
                System.exit(0);return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Skips this app's own package. System apps start unticked and all others ticked. A package
     * that throws while being read is printed and left out.
     */
    public final List<AppItem> loadInstalledApps(){
        List<AppItem>apps=new ArrayList<>();
        PackageManager pckMan=context.getPackageManager();
        List<PackageInfo> packageInfoList = pckMan.getInstalledPackages(0);
        if (packageInfoList.size()==0)return apps;

        String ownPackage=context.getPackageName();
        for(PackageInfo packageInfo : packageInfoList)
        {
            try {
                String packageName = packageInfo.packageName;
                if (packageName.equals(ownPackage))continue;
                // Tests the FLAG_SYSTEM bit of the application flags.
                boolean systemApp = ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

                AppItem item=new AppItem();
                item.setIcon(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
                item.setLabel(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                item.setPackageName(packageName);
                item.setSystemApp(systemApp);
                item.setChecked(!systemApp);
                if (protectedPackages.contains(packageName)){
                    AppUtils.logInfo("unchangeable:"+packageName);
                    item.setChecked(true);item.setChangeable(false);
                }
                apps.add(item);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return apps;
    }

    /**
     * Runs on the worker thread; the package scan happens only on the first call of the process.
     */
    public final List<AppItem> buildFilteredAppList(){
        List<AppItem>filteredResult=new ArrayList<>();
        if (cachedAppList==null||cachedAppList.size()==0){
            cachedAppList=loadInstalledApps();
        }
        return prepareCurrentAppList(filteredResult);
    }

    /**
     * With a saved set, every cached item, system apps included, is re-ticked or unticked from it.
     * Example: saved {B} and cache [A user, B user, S system] gives A ticked, B unticked and S
     * ticked, and returns A and B sorted.
     */
    private List<AppItem> prepareCurrentAppList(List<AppItem> result){
        // populated from blacklist, then used for UI lists.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(BaseInfoLocal.appName, Context.MODE_PRIVATE);
        Set<String> packageNames= AppUtils.getPref(sharedPreferences,BaseInfoLocal.appBlackList);
        if (packageNames==null){
            for (AppItem name:cachedAppList) {
                // Only non-system apps go into the initial view; system apps stay in the cache for
                // the filter.
                if (!name.isSystemApp())result.add(name);
            }
            return sortAppList(result);
        }

        // 根据以前的记录确定黑名单。
        for (int i = 0; i < cachedAppList.size(); i++) {
            AppItem item=cachedAppList.get(i);
            if (packageNames.contains(item.getPackageName())){
                item.setChecked(false);
            }else item.setChecked(true);
            cachedAppList.set(i,item);
            if (!item.isSystemApp())result.add(item);
        }
        return sortAppList(result);
    }

    /**
     * Builds the vertical list and adapter over appList. An empty list returns early and creates
     * no adapter. Each scroll calls refreshCheckStates on the current adapter.
     */
    public final void showAppList() {
        long beginTime=System.currentTimeMillis();
        long endTime=System.currentTimeMillis();
        long totalTime=endTime-beginTime;
        AppUtils.logInfo(":"+totalTime+"ms");
        beginTime=System.currentTimeMillis();

        if (appList==null||appList.size()==0){
            AppUtils.logInfo(" is empty!");
            return;
        }else {
            AppUtils.logInfo("mAppList:"+appList.size());
        }

        // Kept in a field so showFilteredAppList can swap adapters on the same view.
        recyclerView= findViewById(R.id.recyclerview_app);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter=new AppListAdapter(this,appList,manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                adapter.refreshCheckStates();
            }
        });
        endTime=System.currentTimeMillis();
        totalTime=endTime-beginTime;
        AppUtils.logInfo(""+totalTime+"ms");
    }

    /**
     * Applies the select-all box state to every visible unprotected row, then re-sorts so ticked
     * rows come first. Before the list has loaded there are no rows, as in saveAndFinish.
     */
    public final void applySelectAll(){
        if (isInitializing){
            UpdateDialogs.showToast(AppFilterActivity.this,getString(R.string.tips_initiating_applist));
            return;
        }
        CheckBox cb=findViewById(R.id.cb_select_all);
        boolean selectAll=cb.isChecked();
        // Writes the box's state into every unprotected row of the shown list; hidden system apps
        // are untouched.
        for (int i = 0; i <appList.size() ; i++) {
            AppItem temp=appList.get(i);
            if (protectedPackages.contains(temp.getPackageName()))continue;
            temp.setChecked(selectAll);
            appList.set(i,temp);
        }
        // Re-sorting moves rows between the ticked and unticked groups. After ticking all, order
        // depends on label alone, with protected rows still ticked.
        appList=sortAppList(appList);
        // The adapter keeps its instance, so only its item list is swapped and redrawn.
        adapter.items=appList;
        adapter.notifyDataSetChanged();
        adapter.refreshCheckStates();
    }

    public final void applySystemAppFilter() {
        if (isInitializing){
            UpdateDialogs.showToast(AppFilterActivity.this,getString(R.string.tips_initiating_applist));
            return;
        }
        // Copies the shown ticks into the cache first, so ticks made in this view survive the
        // rebuild from the cache.
        List<AppItem>tempList=adapter.getItems();
        copySelectionsToCache(tempList);

        CheckBox cb=findViewById(R.id.cb_show_system_app);
        boolean showSystemApps=cb.isChecked();

        List<AppItem> shownApps=new ArrayList<>();
        // Showing system apps takes the whole cache; otherwise only non-system entries are kept.
        if (showSystemApps){
            shownApps.addAll(cachedAppList);
        }else{
            for (int i = 0; i < cachedAppList.size(); i++) {
                AppItem item=cachedAppList.get(i);
                if (!item.isSystemApp())shownApps.add(item);
            }
        }
        appList=sortAppList(shownApps);
        showFilteredAppList();
    }

    /**
     * Reuses the recyclerView found by showAppList and builds a new adapter over appList.
     */
    public final void showFilteredAppList(){
        if (appList==null||appList.size()==0){
            AppUtils.logInfo("is empty!");
            return;
        }
        AppUtils.logInfo("size:"+appList.size());
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter=new AppListAdapter(this,appList,manager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                adapter.refreshCheckStates();
            }
        });
    }

    /**
     * Builds "label,package" keys and sorts the ticked group and the unticked group separately,
     * using a Chinese or English Collator. The groups are joined with ticked first, and each key
     * is mapped back to its items by package name. Example: Maps ticked, Chat unticked and Camera
     * ticked give Camera, Maps, Chat. Because the package name is part of each key, equal labels
     * are ordered by package. A null or empty input gives a new empty list.
     */
    public final List<AppItem> sortAppList(List<AppItem>list){
        List<AppItem> result=new ArrayList<>();
        if (list==null||list.size()==0){
            return result;
        }
        List<String> sortKeys=new ArrayList<>();
        List<String> selected=new ArrayList<>();
        List<String> unSelected=new ArrayList<>();
        for (AppItem name:list) {
            if (name.isChecked()){
                selected.add(name.getLabel()+","+name.getPackageName());
            } else {
                unSelected.add(name.getLabel()+","+name.getPackageName());
            }
        }
        if (BaseInfoLocal.isChineseLocale()){
            Collections.sort(selected, Collator.getInstance(Locale.CHINESE));
            Collections.sort(unSelected, Collator.getInstance(Locale.CHINESE));
        }else{
            Collections.sort(selected, Collator.getInstance(Locale.ENGLISH));
            Collections.sort(unSelected, Collator.getInstance(Locale.ENGLISH));
        }

        sortKeys.addAll(selected);sortKeys.addAll(unSelected);
        for (String sortedBase:sortKeys) {
            // the label may contain commas, the package name never does
            String packageName=sortedBase.substring(sortedBase.lastIndexOf(',')+1);
            // Linear search per key, so sorting costs list size squared comparisons.
            for (AppItem toFind:list){
                String candidatePackage=toFind.getPackageName();
                if (packageName.equals(candidatePackage))result.add(toFind);
            }
        }
        return result;
    }

    /**
     * Matches by package name and stops at the first cache hit; shown items missing from the cache
     * are ignored.
     */
    public final void copySelectionsToCache(List<AppItem>list){
        for (AppItem shown:list) {
            for (int i = 0; i < cachedAppList.size(); i++) {
                AppItem item=cachedAppList.get(i);
                if (shown.getPackageName().equals(item.getPackageName())){
                    item.setChecked(shown.isChecked());
                    cachedAppList.set(i,item);
                    break;
                }
            }
        }
    }

    /**
     * Back saves the selection instead of discarding it, and is refused while loading.
     */
    @Override
    public void onBackPressed() {saveAndFinish();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_filter);

        findViewById(R.id.iv_appfilter_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
        context=getApplicationContext();
        setupViews();
    }

    public final void setupViews() {
        CheckBox cb=findViewById(R.id.cb_select_all);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySelectAll();
            }
        });
        cb=findViewById(R.id.cb_show_system_app);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySystemAppFilter();
            }
        });
        // The progress bar stays up until the handler receives msgLoadApps from the loading
        // thread.
        progressBar= UpdateDialogs.showProgress(AppFilterActivity.this,progressBar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                appList=buildFilteredAppList();
                handler.sendEmptyMessage(msgLoadApps);
            }
        }).start();
    }
}
