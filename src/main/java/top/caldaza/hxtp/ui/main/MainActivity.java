/*
 * Main shell: a three-page ViewPager with a footer tab bar kept in step with it, plus first-launch
 * terms consent and in-app updating. On the first launch a non-cancelable terms dialog is shown,
 * and only accepting it runs doInit; later launches run doInit directly. doInit starts the version
 * check, whose chain is checkVersion, askUpdate, updateApp, downloadApk, a signature check, then
 * installApk. Returning from the unknown-sources settings screen re-enters updateApp. The selected
 * tab index is a static field, so a recreated activity opens on the last chosen tab.
 */
package top.caldaza.hxtp.ui.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.navigation.NavController;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.kr.http.HttpCallBack;
import com.kr.http.HttpEncryptRequestParams;
import com.kr.http.HttpRequest;
import com.kr.util.AppUtil;
import com.kr.util.SDUtil;
import com.kr.util.StringUtil;
import com.kr.util.ToastUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import top.caldaza.hxtp.R;
import top.caldaza.hxtp.common.AppRunData;
import top.caldaza.hxtp.common.Constant;
import top.caldaza.hxtp.common.Messages;
import top.caldaza.hxtp.model.UpdateVersionBean;
import top.caldaza.hxtp.sp.UserSPManager;
import top.caldaza.hxtp.ui.BaseActivity;
import top.caldaza.hxtp.ui.compose.ComposeFragment;
import top.caldaza.hxtp.ui.home.HomeFragment;
import top.caldaza.hxtp.ui.my.MyFragment;
import top.caldaza.hxtp.ui.widget.AlertMsgDialog;
import top.caldaza.hxtp.ui.widget.ConfirmMsgDialog;
import top.caldaza.hxtp.ui.widget.ProgressDialog;
import top.caldaza.hxtp.ui.widget.WebviewActivity;
import top.caldaza.hxtp.util.AliAnalyticsUtil;
import top.caldaza.hxtp.util.HttpDownload;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout footerTabs;
    private ViewPager fragmentVP;

    /**
     * Static, so it survives activity recreation; toTab reads it as the tab to deselect before
     * overwriting it.
     */
    private static int cur_tab = 0;
    /**
     * Set by checkVersion and read by every later step of the update chain, which therefore must
     * run after a successful version check.
     */
    private UpdateVersionBean uvb;
    private static final int REQUEST_CODE_APP_INSTALL = 110;

    NavController navController;
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        findViewById(R.id.tab0).setOnClickListener(this);
        findViewById(R.id.tab1).setOnClickListener(this);
        findViewById(R.id.tab2).setOnClickListener(this);
        footerTabs = findViewById(R.id.tabs);
        // Runs before the pager exists; toTab touches only the footer, so this order works.
        toTab(cur_tab);
        fragmentVP = findViewById(R.id.content);
        // With three pages a limit of two keeps every fragment alive while swiping.
        fragmentVP.setOffscreenPageLimit(2); //预加载数量
        fragmentVP.setAdapter(new MainViewPagerAdapter(getSupportFragmentManager())); //设置适配器
        fragmentVP.setCurrentItem(cur_tab, false);
        // Swipes reach the footer through onPageSelected, keeping tab highlight and page in step.
        fragmentVP.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                toTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        Log.e("onCreate mainActivity", "create");
        // The flag is written only by the terms dialog's confirm button, so until then every
        // launch shows the dialog and skips doInit.
        if(!UserSPManager.getBooleanValueByKey(UserSPManager.TOSISAGREEMENT))
        {
            showAgreenment();
        }
        else
        {
            doInit();
        }
    }
    private void doInit()
    {
        checkVersion();
        AliAnalyticsUtil.init(getApplication(), this);
        // 动态申请写入权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asked only on Android M and above, where runtime permissions exist; request code 200
            // has no result handler here.
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab0:
                toTab(0);
                // toTab runs directly as well as through onPageSelected, since selecting the page
                // already shown does not fire that callback; calling toTab twice with the same
                // index has the same result.
                fragmentVP.setCurrentItem(0);
                break;
            case R.id.tab1:
                toTab(1);
                fragmentVP.setCurrentItem(1);
                break;
            case R.id.tab2:
                toTab(2);
                fragmentVP.setCurrentItem(2);
                break;
        }
    }

    // 底部切换
    private void toTab(int index) {
        // 取消之前选中
        LinearLayout ll = (LinearLayout) footerTabs.getChildAt(cur_tab);
        ll.getChildAt(0).setVisibility(View.VISIBLE);
        ll.getChildAt(1).setVisibility(View.VISIBLE);
        ll.getChildAt(2).setVisibility(View.GONE);
        ll.getChildAt(3).setVisibility(View.GONE);
        // 设置当前选中
        ll = (LinearLayout) footerTabs.getChildAt(index);
        ll.getChildAt(0).setVisibility(View.GONE);
        ll.getChildAt(1).setVisibility(View.GONE);
        ll.getChildAt(2).setVisibility(View.VISIBLE);
        ll.getChildAt(3).setVisibility(View.VISIBLE);

        cur_tab = index;

    }

    private void showAgreenment()
    {
        final AlertDialog mAlertDialog = new AlertDialog.Builder(this, R.style.alertMsgDialog).create();
        // show() comes before the window content is replaced, because the dialog builds its own
        // content when shown and would otherwise override the custom layout.
        mAlertDialog.show();
        mAlertDialog.setCancelable(false);
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.agreenment_dialog);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        TextView msgTV = window.findViewById(R.id.msg);
        msgTV.setText(Html.fromHtml(getResources().getString(R.string.tos_content)));
        msgTV.setMovementMethod(LinkMovementMethod.getInstance());
        window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.KillUnusedActivity();
            }
        });
        window.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores consent so later launches skip this dialog, then runs the same
                // initialisation as a consenting launch.
                UserSPManager.saveVlaueByKey(UserSPManager.TOSISAGREEMENT, true);
                mAlertDialog.dismiss();
                doInit();
            }
        });
        window.findViewById(R.id.to_tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAgreenment();
            }
        });
    }

    private void gotoAgreenment()
    {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        // Unlike the login screen's version, this request sends hideBtn=1 and opens the URL
        // carried in the response's data.
        params.put("hideBtn", "1");
        HttpRequest.get(Constant.POLICY_ADDRESS, params, new HttpCallBack()
        {
            @Override
            public void onFailure()
            {
                ToastUtil.shortShow(Messages.REQUEST_TIMEOUT);
            }
            public void onSuccess(JSONObject json)
            {
                try
                {
                    if(json.getInt("code") == 200)
                    {
                        String url = json.getString("data");
                        Intent intent=new Intent();
                        intent.setClass(MainActivity.this, WebviewActivity.class);
                        intent.putExtra(WebviewActivity.EXTRA_URL, url);
                        intent.setFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intentTo(intent);
                    }
                    else
                    {
                        ToastUtil.shortShow(json.getString("msg"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }


    class MainViewPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * The three fragments are built once with the adapter, and getItem hands back these same
         * instances by position 0 to 2.
         */
        private Fragment[] mFragments = new Fragment[]{new HomeFragment(), new ComposeFragment(), new MyFragment()};

        public MainViewPagerAdapter(FragmentManager fm)
        {
            // Only the visible page is moved to RESUMED; the other retained pages stay at STARTED.
            super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
        @Override
        public Fragment getItem(int pos)
        {
            return mFragments[pos];
        }
        @Override
        public int getCount()
        {
            return mFragments.length;
        }
    }

    private void checkVersion()
    {
        HttpEncryptRequestParams params = new HttpEncryptRequestParams();
        HttpRequest.get(Constant.APP_VERSION, params, new HttpCallBack()
        {
            // A code-200 reply is parsed with Gson into the update bean and passed straight to
            // askUpdate; network failure is ignored silently.
            public void onSuccess(JSONObject json)
            {
                try
                {
                    if(json.getInt("code") == 200)
                    {
                        Gson gson = new Gson();
                        String bjson = json.getString("data");
                        uvb = gson.fromJson(bjson, UpdateVersionBean.class);
                        askUpdate();
                    }
                    else
                    {
                        ToastUtil.shortShow(json.getString("msg"));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure()
            {
            }
        });
    }
    private void askUpdate()
    {
        final String version = uvb.androidVersion;
        String updateMsg = uvb.updateMsg;
        // Lines of the update message are separated by "@"
        if (updateMsg != null && uvb.updateMsg.length() > 0) {
            String[] split = uvb.updateMsg.split("@");
            int len = split.length;
            updateMsg = "";
            for (int i = 0; i < len; i++)
            {
                updateMsg += split[i] + "\n";
            }
            updateMsg = updateMsg.substring(0, updateMsg.length() - 1);
        }
        else
        {
            updateMsg = "";
        }
        String skippedVersion = UserSPManager.getVlaueByKey(UserSPManager.SKIPVERSIONNAME);
        // A prompt appears only when the server version differs from both the running version name
        // and the version the user chose to skip.
        if (!StringUtil.isEquals(AppRunData.VERSION_NAME,
                version)
                && !StringUtil.isEquals(skippedVersion,
                version)) {
            // Forced updates get a single upgrade button; optional ones add a skip choice that
            // remembers this version so it is not offered again.
            if (uvb.isForceUpdate())
            {
                AlertMsgDialog.showDialog(this, "发现新版本 " + version, updateMsg, "立刻升级", false, new AlertMsgDialog.CallBack()
                {

                    @Override
                    public void onConfirm()
                    {
                        updateApp();
                    }
                });
            } else {
                ConfirmMsgDialog.showDialog(this, "发现新版本" + version, updateMsg, "跳过此版本", "立刻升级", false, new ConfirmMsgDialog.CallBack() {

                    @Override
                    public void onConfirm() {
                        updateApp();
                    }
                    @Override
                    public void onCancel() {
                        UserSPManager.saveVlaueByKey(UserSPManager.SKIPVERSIONNAME, version);
                    }
                });
            }
        }
    }

    private void updateApp() {
        // From Android O, installing an APK needs the per-app install-unknown-apps permission;
        // without it the user is sent to that settings page, and onActivityResult calls this
        // method again to re-check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (!getPackageManager().canRequestPackageInstalls())
            {
                AlertMsgDialog.showDialog(this, "请您开启权限", "为了顺利安装新版本，请允许安装应用权限。", "去授权", false, new AlertMsgDialog.CallBack()
                {
                    @Override
                    public void onConfirm()
                    {
                        Uri packageURI = Uri.parse("package:"+getPackageName());
                        Intent intents = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
                        startActivityForResult(intents, REQUEST_CODE_APP_INSTALL);
                    }
                });
            }
            else
            {
                downloadApk();       //开始下载
            }
        }
        else
        {
            downloadApk();
        }
    }
    private void downloadApk() {
        final ProgressDialog pd = new ProgressDialog(this);
        // The file name is the current time in milliseconds, so each download gets a new file in
        // the temp directory.
        final String toFile = SDUtil.getTempDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".apk";
        Log.e("FILE", toFile);
        HttpDownload.download(uvb.androidLink, new File(toFile), new HttpDownload.CallBack() {
            @Override
            public void onSuccess() {
                // 完成 进度对话框消失，安装
                Log.e("DOWNLOAD", "下载完成");
                // A package whose signature or name does not match the running app is deleted and
                // never installed.
                if (!isSignedLikeThisApp(toFile))
                {
                    Log.e("DOWNLOAD", "安装包签名不一致");
                    new File(toFile).delete();
                    pd.dismiss();
                    return;
                }
                // For forced updates the progress dialog stays open while the installer starts.
                if (!uvb.isForceUpdate())
                {
                    pd.dismiss();
                }
                installApk(toFile);
            }

            @Override
            public void onFailure() {
                // 失败 对话框消失
                Log.e("DOWNLOAD", "下载失败");
                pd.dismiss();
            }

            @Override
            public void onProgress(int progress) {
                // 实时刷新进度
                Log.e("DOWNLOAD", "下载进度：" + progress + "%");
                pd.onProgress(progress);
            }
        });
    }

    private boolean isSignedLikeThisApp(String apkPath) {
        PackageManager pm = getPackageManager();
        // The archive must parse, carry signatures and have this app's package name before
        // signatures are compared.
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Signatures are compared as sets, so order does not matter but every signature must
            // match; a missing installed package yields false.
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 安装apk
     *
     * @param fileSavePath
     */
    public void installApk(String fileSavePath) {
        File appFile = new File(fileSavePath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N a file URI may not be handed to another app, so the APK is shared through
        // a FileProvider under the authority package name plus ".fileprovider", with read
        // permission granted to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.w("==", "版本大于 N ，开始使用 fileProvider 进行安装");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(
                    this
                    , this.getPackageName() + ".fileprovider"
                    , appFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case REQUEST_CODE_APP_INSTALL:
                // Runs whatever the result code, so the permission is checked again and the prompt
                // comes back if it is still not granted.
                updateApp();
                break;
        }
    }
}
