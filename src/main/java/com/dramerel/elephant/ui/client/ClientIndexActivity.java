/*
 * Client home screen that finds a reachable server address, lists the server's media files in a
 * grid and uploads images or videos the user picks. GetDataTask takes the first slave record from
 * MyApplication's DAOs, resolves an address, fetches the list with getFile and hands it to
 * updateUI on the main thread through the shared fileList field. uploadFiles reuses the cached
 * address field on a plain thread after the picker returns, and calls loadData again on success. A
 * local broadcast on "my_network" also triggers a reload when its status extra is "1".
 */
package com.dramerel.elephant.ui.client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dramerel.elephant.R;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.model.MediaInfo;
import com.dramerel.elephant.model.ResponseVo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ClientIndexActivity extends AppCompatActivity implements RecyclerViewAdapter.onRecyclerViewItemClickListener {

    private final String TAG = "ClientIndexActivity";
    /**
     * Server address cached by GetDataTask and read by uploadFiles; null means no reachable
     * address has been found yet.
     */
    String address;
    Button mBtnRefresh;
    Button mBtnSetting;
    RecyclerView mRVFileList;
    TextView mTvOffline;
    Button mBtnUpload;
    /**
     * Null means the last load found no server or got no list (offline); an empty list means the
     * server answered with no files.
     */
    ArrayList<MediaInfo> fileList;

    /**
     * Only the "network_status" value "1" reloads; any other value just shows the lost-address
     * toast.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("network_status");
            if (action.equals("1")) {
                Toast.makeText(getApplicationContext(), "已获取到IP地址", Toast.LENGTH_SHORT).show();
                loadData();
            } else {
                Toast.makeText(getApplicationContext(), "IP地址丢失", Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_index);
        initUI();
        // Request code 1 is separate from 123, which uploadFiles uses when it asks for read access
        // again.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        MyApplication.setMyCacheDir(getApplicationContext().getCacheDir());
        // Runs asynchronously, so the screen first shows the offline state set by initUI until
        // GetDataTask finishes.
        loadData();
        // Paired with the unregister in onDestroy so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("my_network"));
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.getString("edittext_preference", "");
        mBtnRefresh.setOnClickListener(view -> loadData());

        mBtnUpload.setOnClickListener(view -> {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("*/*");
            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // Allow selecting multiple images/videos
            // Request code 2 is what onActivityResult matches to start the upload.
            startActivityForResult(pickIntent, 2);
        });
        mBtnSetting.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ClientSettingActivity.class);
            startActivity(intent);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Binds the views and sets their first visibility; fileList is still null when onCreate calls
     * this, so the offline label shows and the list and upload button stay hidden.
     */
    private void initUI() {
        mBtnRefresh = findViewById(R.id.btn_refresh);
        mBtnSetting = findViewById(R.id.btn_setting);
        mRVFileList = findViewById(R.id.imageRecyclerView);
        mTvOffline = findViewById(R.id.tV_offline);
        mBtnUpload = findViewById(R.id.btn_upload);
        if (fileList == null) {
            mTvOffline.setText("服务离线");
            mRVFileList.setVisibility(View.GONE);
            mBtnUpload.setVisibility(View.GONE);
            mTvOffline.setVisibility(View.VISIBLE);
        } else {
            // With an empty list the "no data" label stays visible while the grid and upload
            // button are still shown.
            mTvOffline.setText("无数据");
            if (fileList.isEmpty()) {
                mTvOffline.setVisibility(View.VISIBLE);
            } else {
                mTvOffline.setVisibility(View.GONE);
            }
            mBtnUpload.setVisibility(View.VISIBLE);
            mRVFileList.setVisibility(View.VISIBLE);
            RecyclerViewAdapter recyclerViewAdapter = new RecyclerViewAdapter(this, fileList);
            mRVFileList.setAdapter(recyclerViewAdapter);
            // Three columns, scrolling vertically; updateUI builds the same layout.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            mRVFileList.setLayoutManager(staggeredGridLayoutManager);
            recyclerViewAdapter.setOnRecyclerViewItemClickListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so only a null data Intent skips the upload.
        if (requestCode == 2 && data != null) { // Result of the upload picker
            ClipData clipData = data.getClipData();
            List<Uri> imageUris = new ArrayList<>();

            // Multiple selections arrive in ClipData; a single pick comes only through getData, so
            // both sources are read.
            if (clipData != null) {
                // Multiple files selected
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    imageUris.add(uri);
                }
            } else {
                // Single file selected
                Uri uri = data.getData();
                if (uri != null) {
                    imageUris.add(uri);
                }
            }
            // uploadFiles blocks on network I/O, so it runs off the main thread; toasts and the
            // reload are posted back with runOnUiThread.
            new Thread(() -> {
                boolean res = uploadFiles(imageUris);
                if (res) {
                    runOnUiThread(() -> {
                        Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
                        loadData();
                    });
                } else {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "上传失败", Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    /**
     * Returns true only when read permission is granted and the server answers with a 2xx status;
     * without permission it asks for it with request code 123 and returns false, so the user must
     * pick the files again.
     */
    private boolean uploadFiles(List<Uri> fileUris) {
        boolean res = false;
        int permissionResult = ContextCompat.checkSelfPermission(ClientIndexActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ClientIndexActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        } else {
            OkHttpClient client = CommonUtil.getClient();
            // FORM multipart; every file goes in a part named "files", so the server receives one
            // repeated field.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            for (Uri uri : fileUris) {
                // The path comes from the MediaStore DATA column. It is "" when the query returns
                // no row or the provider has no such column.
                File file = new File(getFilePathFromUri(uri));

                RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), file);
                builder.addFormDataPart("files", file.getName(), fileBody);
            }

            RequestBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url("https://" + address + "/v1/upload")
                    .post(requestBody)
                    .build();

            Call call = client.newCall(request);

            try {
                // execute blocks until the response arrives; any exception, including I/O failure,
                // is only logged and leaves res false.
                Response response = call.execute();

                if (response.isSuccessful()) {
                    res = true;
                    Log.i(TAG, "Upload file succeed");
                }

                response.close();
            } catch (Exception e) {
                Log.i(TAG, "Upload file failed");
            }
        }
        return res;
    }


    /**
     * Returns the DATA column of the first row the content resolver gives for the URI, or "" when
     * there is no row or no such column.
     */
    private String getFilePathFromUri(Uri uri) {
        String filePath = "";
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor.moveToFirst()) {
            int column = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            // a provider without the column gives no path; the upload then fails and says so
            if (column >= 0) {
                filePath = cursor.getString(column);
            }
        }
        // Closed on every path that reaches here, after the path string has been copied out.
        cursor.close();
        return filePath;
    }

    /**
     * Each call starts a new AsyncTask, so repeated refreshes or broadcasts can run several loads;
     * the last one to finish sets fileList.
     */
    private void loadData() {
        new GetDataTask().execute();
    }

    /**
     * Redraws from fileList after a load; when it is null, an empty local address list from
     * CommonUtil means no IPv6 address, otherwise the server is treated as offline.
     */
    private void updateUI() {
        if (fileList == null) {
            mRVFileList.setVisibility(View.GONE);
            mBtnUpload.setVisibility(View.GONE);
            if (CommonUtil.getAddressList().isEmpty()) {
                mTvOffline.setText("未获得IPv6地址，请检查网络连接");
            } else {
                mTvOffline.setText("服务离线");
            }
            mTvOffline.setVisibility(View.VISIBLE);
        } else {
            mRVFileList.setVisibility(View.VISIBLE);
            mBtnUpload.setVisibility(View.VISIBLE);
            mTvOffline.setVisibility(View.GONE);
            // A new adapter is made on each load instead of updating the old one, so the grid
            // always matches the latest fileList.
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(this, fileList);
            mRVFileList.setAdapter(adapter);
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            mRVFileList.setLayoutManager(staggeredGridLayoutManager);
            adapter.setOnRecyclerViewItemClickListener(this);
        }
    }


    @Override
    public void onItemClick(View view, Integer position, ArrayList<MediaInfo> fileList) {
        // The list goes as a Serializable under "fileList" inside the "bundle" extra, with the
        // tapped position under "index".
        Intent intent = new Intent(this, MediaDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("fileList", fileList);
        intent.putExtra("bundle", bundle);
        intent.putExtra("index", position);
        startActivity(intent);

    }


    /**
     * The body is empty and super is not called, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // Prevent the user from navigating back to the previous activity
        // by overriding the back button.
    }

    /**
     * Loads the server file list off the main thread and stores it in fileList; onPostExecute runs
     * on the main thread, so updateUI may touch views there.
     */
    class GetDataTask extends AsyncTask<Void, Void, ArrayList<MediaInfo>> {
        @Override
        protected ArrayList<MediaInfo> doInBackground(Void... v) {
            // Only the first slave record is used; with none, the task returns null and the screen
            // shows offline.
            List<String> whomList = MyApplication.getWhomDao().findAllSlave();
            if (!whomList.isEmpty()) {
                if (address == null) {
                    // The cached address is kept between loads; only on the first load is it
                    // seeded from the first stored address.
                    address = MyApplication.getAddressDao().findAddressListByWhomId(whomList.get(0)).get(0);
                }
                // A cached address that no longer answers a ping is dropped, so the search below
                // runs.
                if (!CommonUtil.pingAddress(address)) {
                    address = null;
                }
                // Fall back to the first reachable address of the server
                if (address == null || address.isEmpty() || !CommonUtil.pingAddress(address)) {
                    List<String> addressList = MyApplication.getAddressDao().findAddressListByWhomId(whomList.get(0));
                    for (String pingAddress : addressList) {
                        if (CommonUtil.pingAddress(pingAddress)) {
                            address = pingAddress;
                            break;
                        }
                    }
                }
                if (address != null) return getFile(address);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaInfo> data) {
            fileList = data;
            updateUI();
        }
    }

    /**
     * Turns each server entry, a list of strings, into a MediaInfo from its first three elements
     * plus the address, so ["a","b","c"] becomes new MediaInfo("a", "b", "c", address); returns
     * null when CommonUtil.getFileList gives null.
     */
    private static ArrayList<MediaInfo> getFile(String address) {
        if (address != null) {
            ResponseVo.FileListVo fileListVo = CommonUtil.getFileList(address);
            if (fileListVo != null) {
                ArrayList<MediaInfo> fileList = new ArrayList<>();
                for (ArrayList<String> file : fileListVo.getFileList()) {
                    fileList.add(new MediaInfo(file.get(0), file.get(1), file.get(2), address));
                }
                return fileList;
            }
        }
        return null;
    }
}
