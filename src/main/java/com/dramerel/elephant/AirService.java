/*
 * Runs as a sticky background service that opens the app's data stores, picks a storage directory,
 * starts an HTTPS web server and a WebSocket server, and checks the device's IP list every minute.
 * onCreate builds the managers and schedules the timers. onStartCommand starts the servers once,
 * guarded by the static isRunning flag, and onDestroy clears the flag, cancels the timer and stops
 * both servers. When the IP list changes, every contact id is queued and the queue is saved to
 * SharedPreferences. On each tick, the contacts still pending are sent the address list, encrypted
 * for each contact, and a second timer task keeps cached files under a size cap.
 */
package com.dramerel.elephant;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.dramerel.elephant.db.dao.AddressDao;
import com.dramerel.elephant.db.dao.FileDao;
import com.dramerel.elephant.db.dao.IpDao;
import com.dramerel.elephant.db.dao.SecretKeyDao;
import com.dramerel.elephant.db.dao.WhomDao;
import com.dramerel.elephant.db.dao.WordsDao;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AirService是一个应用程序服务，它负责管理应用程序的核心功能，包括启动和管理Web服务器、WebSocket管理器和处理IP变化等事件。
 */

public class AirService extends Service {
    // 声明一个Timer对象和一个TimerTask对象，用于定时执行任务
    private Timer mTimer = null;
    /**
     * Created once per service instance in timeLoop and scheduled on mTimer, whose cancel in
     * onDestroy ends both this task and the cache cleaner.
     */
    private TimerTask mTimerTask = null;
    // 设置定时任务的间隔时间和初始延迟
    private static final int PERIOD = 60000;
    /**
     * In milliseconds like PERIOD: the IP check first runs 100 ms after scheduling and then every
     * 60,000 ms, once a minute.
     */
    private static final int DELAY = 100;
    private static final String TAG = "Air Service";

    // 标记服务是否正在运行
    public static boolean isRunning = false;
    // 服务器管理器和WebSocket管理器的实例
    private AndServerManager mAndServerManager;
    private WebSocketManager mWebSocketManager;

    /**
     * Contact ids still waiting to be told the new addresses. After onCreate it is only read and
     * changed on the timer thread, and it is mirrored as a JSON array under the key
     * toNotifyWhomQueue so pending notifications survive a restart.
     */
    private Queue<String> toNotifyWhomQueue = new LinkedList<>(); // 定义一个LinkedList队列

    @Override
    public void onCreate() {
        // 调用父类的onCreate()方法。
        super.onCreate();
        // Fills in only the data access objects MyApplication does not hold yet, so a recreated
        // service reuses the ones already set.
        initDao();
        getStoragePath();
        // 记录日志，表示服务正在启动。
        CommonUtil.insertLog("启动service中..");
        // 从SharedPreferences中获取toNotifyWhomQueue字符串，并使用JSON库将其转换为LinkedList
        SharedPreferences prefs = getSharedPreferences("elephant", MODE_PRIVATE);
        // An absent key parses as the empty list "[]". Entries left from a previous run are
        // retried by the next notifyIpChangedEvent without waiting for a fresh IP change.
        toNotifyWhomQueue = JSON.parseObject(prefs.getString("toNotifyWhomQueue", "[]"), new TypeReference<LinkedList<String>>() {});

        // 如果AndServerManager还没有初始化，则进行初始化。
        if (mAndServerManager == null) {
            // If the wildcard address cannot be resolved, the manager stays null and the exception
            // is only printed.
            try {
                // 尝试创建AndServerManager实例。
                mAndServerManager = new AndServerManager(AirService.this);
                // 记录日志，表示AndServerManager已初始化。
                Log.i(TAG, "AndServerManager已初始化");
            } catch (UnknownHostException e) {
                // 如果捕获到UnknownHostException异常，则打印异常堆栈跟踪信息。
                e.printStackTrace();
            }
        }
        // 如果WebSocketManager还没有初始化，则进行初始化。
        if (mWebSocketManager == null) {
            // 创建WebSocketManager实例。
            mWebSocketManager = new WebSocketManager();
            // 记录日志，表示WebSocketManager已初始化。
            Log.i(TAG, "WebSocketManager已初始化");
        }
        // 调用timeLoop()方法，启动定时任务。
        timeLoop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 如果服务还没有运行，则启动服务相关组件。
        if (!isRunning) {
            // Set before anything starts, so later start commands skip this block; one arrives for
            // every startService call, including the timer's restart.
            isRunning = true;
            // 启动AndServerManager服务器。
            mAndServerManager.startServer();
            // 记录日志，表示AndServerManager已启动。
            Log.i(TAG, "AndServerManager已启动");
            // 创建一个新的线程来启动WebSocketManager服务器。
            new Thread(() -> {
                // This runs off the main thread, where service callbacks execute, so a blocking
                // startServer does not stall them. A server that fails to start clears isRunning
                // itself (WebSocketManager.onError).
                try {
                    Log.i(TAG, "WebSocketManager启动ing");
                    mWebSocketManager.startServer(getBaseContext());
                    Log.i(TAG, "WebSocketManager已启动");
                } catch (InterruptedException | IOException e) {
                    e.printStackTrace();
                }
            }).start();
            CommonUtil.insertLog("Air Service已启动");
            // 记录日志，表示Air Service已启动。
            Log.i(TAG, "Air Service started");
        }
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and this method again.
        return START_STICKY;
    }

    /**
     * Picks the external app-files directory. The first usable one is replaced by a candidate
     * outside /storage/emulated/0 when the current pick is inside it, or by a larger candidate
     * outside it. With one candidate on /storage/emulated/0 and one on a removable card, the card
     * wins even if it is smaller, and between two cards the larger total space wins.
     */
    private void getStoragePath() {
        File myStorageDir = null;
        for (File file : Arrays.asList(getExternalFilesDirs(Environment.MEDIA_MOUNTED))) {
            // a volume that is not available now has no entry
            if (file == null) {
                continue;
            }
            if (myStorageDir == null || (!file.getAbsolutePath()
                .startsWith("/storage/emulated/0") && myStorageDir.getAbsolutePath()
                .startsWith("/storage/emulated/0")) || (file.getTotalSpace()
                > myStorageDir.getTotalSpace() && !file.getAbsolutePath()
                .startsWith("/storage/emulated/0"))) {
                myStorageDir = file;
            }
        }

        // If no candidate survived, the primary external files directory is used instead.
        if (myStorageDir != null) {
            MyApplication.setStorageFile(myStorageDir);
        } else {
            MyApplication.setStorageFile(getApplicationContext().getExternalFilesDir(""));
        }

        CommonUtil.insertLog("存储路径：" + MyApplication.getMyStoragePath() + "Total space: "
            + MyApplication.getStorageFile().getTotalSpace() + "Free space:"
            + MyApplication.getStorageFile().getFreeSpace());

    }

    private void initDao() {
        if (MyApplication.getWhomDao() == null) {
            MyApplication.setWhomDao(WhomDao.getInstance(getApplicationContext()));
        }

        if (MyApplication.getIpDao() == null) {
            MyApplication.setIpDao(IpDao.getInstance(getApplicationContext()));
        }

        if (MyApplication.getAddressDao() == null) {
            MyApplication.setAddressDao(AddressDao.getInstance(getApplicationContext()));
        }

        if (MyApplication.getSecretKeyDao() == null) {
            MyApplication.setSecretKeyDao(SecretKeyDao.getInstance(getApplicationContext()));
        }
        if (MyApplication.getWordsDao() == null) {
            MyApplication.setWordsDao(WordsDao.getInstance(getApplicationContext()));
        }
        if (MyApplication.getFileDao() == null) {
            MyApplication.setFileDao(FileDao.getInstance(getApplicationContext()));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        // 服务销毁时停止服务器
        super.onDestroy();
        // The flag is static and shared by every instance, so clearing it lets the next instance's
        // onStartCommand start its own servers.
        isRunning = false;
        // a recreated service has timers of its own; these would restart it after every stop
        mTimer.cancel();
        mAndServerManager.stopServer();
        try {
            // frees the port for the next start
            mWebSocketManager.stopServer();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Air Service destroy");
        CommonUtil.insertLog("Air Service destroy");
    }

    /**
     * Called once from onCreate. It sends a my_network local broadcast with network_status 1 if
     * any address is found and 0 if none. It then schedules the IP-watch task and the cache
     * cleaner on the same Timer, whose single thread keeps the two from running at once.
     */
    private void timeLoop() {
        // 如果mTimer为空，创建一个新的Timer实例
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // 如果mTimerTask为空，创建一个新的TimerTask实例
        if (mTimerTask == null) {
            // 获取地址列表（和IP相关）
            List<String> addressList = CommonUtil.getAddressList();
            // 如果地址列表为空，记录日志并发送广播
            if (addressList.isEmpty()) {
                CommonUtil.insertLog("未获取到IPv6地址");
                Intent intent1 = new Intent("my_network");
                intent1.putExtra("network_status", "0");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
            } else {
                Intent intent1 = new Intent("my_network");
                intent1.putExtra("network_status", "1");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
            }

            // 创建一个TimerTask的匿名内部类实例
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // 如果服务不在运行状态，重新启动服务
                    if (!isRunning) {
                        // Restarts through stopService and startService, which run onDestroy, then
                        // onCreate and onStartCommand, so the servers and timers are built again.
                        CommonUtil.insertLog("Restart AirService by AirService");
                        stopService(new Intent(getApplicationContext(), AirService.class));
                        startService(new Intent(getApplicationContext(), AirService.class));
                    }
                    // 获取IP列表
                    List<String> ipList = CommonUtil.getIpList();
                    // 如果IP列表为空且当前有IP，发送丢失IP的广播
                    if (ipList.isEmpty() && !MyApplication.getMyIpList().isEmpty()) {
                        // Storing the empty list makes the next tick treat any returning address
                        // as a change, which also sends the status 1 broadcast below.
                        MyApplication.setMyIpList(ipList);
                        CommonUtil.insertLog("丢失IPv6地址");
                        Intent intent2 = new Intent("my_network");
                        intent2.putExtra("network_status", "0");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent2);
                    }
                    // 如果IP列表不等于当前IP列表，且IP列表不为空
                    if (!CommonUtil.equalList(ipList, MyApplication.getMyIpList()) && !ipList.isEmpty()) {
                        // 如果当前IP列表为空，发送IP更新的广播
                        if (MyApplication.getMyIpList().isEmpty()) {
                            Intent intent3 = new Intent("my_network");
                            intent3.putExtra("network_status", "1");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent3);
                        }
                        CommonUtil.insertLog("IP发生变化，old Ip：" + MyApplication.getMyIpList() + "new IP：" + ipList);
                        // 更新IP列表
                        MyApplication.setMyIpList(ipList);
                        // 清空待通知队列，并将所有联系人添加到队列中
                        toNotifyWhomQueue.clear();
                        // Clearing first drops stale entries, and each contact returned by
                        // findAllWhom is queued for the newest addresses.
                        for (String whomId : MyApplication.getWhomDao().findAllWhom()) {
                            Log.i(TAG, "append to notify whom: " + whomId);
                            CommonUtil.insertLog("append to notify whom: " + whomId);
                            toNotifyWhomQueue.add(whomId);
                        }
                        // 如果队列为空，直接返回
                        if (toNotifyWhomQueue.isEmpty()) {
                            // With no contacts the tick ends here, skipping the save and
                            // notifyIpChangedEvent, which would return at once on an empty queue
                            // anyway.
                            return;
                        }
                        // 将队列保存到SharedPreferences中
                        SharedPreferences prefs = getSharedPreferences("elephant", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("toNotifyWhomQueue", JSON.toJSONString(toNotifyWhomQueue));
                        // apply writes in the background, while the in-memory queue stays the
                        // working copy.
                        editor.apply();
                    }
                    // 通知IP变更事件
                    notifyIpChangedEvent();
                }
            };
        }
        // 安排TimerTask在给定的延迟和周期后执行
        mTimer.schedule(mTimerTask, DELAY, PERIOD);


        TimerTask cacheCleaner = new TimerTask() {
            // 500 MiB, or 524,288,000 bytes; clearCache deletes files until the total falls below
            // half of it, 262,144,000 bytes.
            private final long maxCacheSize = 500 * 1024 * 1024;
            private long totalCacheSize = 0;

            @Override
            public void run() {
                if (MyApplication.getMyCacheDir() == null) {
                    return;
                }
                // Measured again on every run, so files added between runs are counted.
                totalCacheSize = getTotalCacheSize();
                if (needClearCache()) {
                    CommonUtil.insertLog("Current cache size:" + totalCacheSize / 1024 / 1024 + "MB, clear cache");
                    clearCache();
                    CommonUtil.insertLog("After clear cache size:" + getTotalCacheSize() / 1024 / 1024 + "MB");
                }
            }

            private boolean needClearCache() {
                return totalCacheSize >= maxCacheSize;
            }

            // Sums only the direct entries of the cache directory; a subdirectory adds its own
            // File.length, not the size of its contents.
            private long getTotalCacheSize() {
                long size = 0L;
                File[] files = MyApplication.getMyCacheDir().listFiles();
                if (files != null) {
                    for (File file : files) {
                        size += file.length();
                    }
                }
                return size;
            }

            // 按修改时间从旧到新删除，直到缓存降到上限的一半以下
            private void clearCache() {
                List<File> cacheFiles = getCacheFiles();
                // Ascending lastModified puts the oldest files first, so they are deleted first.
                cacheFiles.sort((file1, file2) -> Long.compare(file1.lastModified(), file2.lastModified()));

                for (File file : cacheFiles) {
                    // Example: at 600 MiB the loop deletes the oldest files until the running
                    // total drops under 250 MiB, then stops.
                    if (totalCacheSize < maxCacheSize * 0.5) {
                        break;
                    }
                    deleteFile(file);
                    // After a successful delete, file.length returns 0, so this subtracts nothing
                    // more; deleteFile has already taken the size off.
                    totalCacheSize -= file.length();
                }
            }

            private List<File> getCacheFiles() {
                File cacheDir = getCacheDir();
                if (cacheDir != null) {
                    return Arrays.asList(cacheDir.listFiles());
                }
                return new ArrayList<>();
            }

            private void deleteFile(File file) {
                if (file.exists()) {
                    long fileSize = file.length();
                    // Only a successful delete lowers totalCacheSize; after a failed one, the loop
                    // moves on to the next file with the total unchanged.
                    if (file.delete()) {
                        totalCacheSize -= fileSize;
                        Log.i("CacheManager", "Deleted file: " + file.getAbsolutePath());
                    } else {
                        Log.e("CacheManager", "Failed to delete file: " + file.getAbsolutePath());
                    }
                }
            }
        };
        // Starts 10 ms after scheduling and repeats every 600,000 ms, ten minutes.
        mTimer.schedule(cacheCleaner, 10, 600000);

    }


    // 通知IP变更事件的方法
    private void notifyIpChangedEvent() {
        // 获取地址列表
        List<String> addressList = CommonUtil.getAddressList();
        // 如果地址列表是空的或者队列也是空的，那么就不进行通知
        if (addressList.isEmpty() || toNotifyWhomQueue.isEmpty()) {
            // Returning early leaves the saved queue unchanged, so pending contacts wait for a
            // tick that has addresses.
            return;
        }

        // 通知每个队列中的人
        for (int i = 0; i < toNotifyWhomQueue.size(); i++) {
            // 从队列中取出一个人
            String key = toNotifyWhomQueue.poll();
            // The key is used to look up the contact's address, and the same base64 key is decoded
            // below to derive the shared secret.
            String address = CommonUtil.getValidAddress(key);
            // 如果地址是空的或者null，那么就跳过这个人
            if ("".equals(address) || address == null) {
                // Contacts without a usable address go back to the tail and are tried again on a
                // later tick.
                toNotifyWhomQueue.offer(key);
                continue;
            }
            // ping这个地址
            CommonUtil.pingAddress(address);
            // 生成共享密钥
            byte[] sharedSecret = CommonUtil.genShareKey(CommonUtil.base64Decode(key));
            // 加密地址列表
            String ciphertext = CommonUtil.base64Encode(CommonUtil.encrypt(JSON
                .toJSONString(addressList)
                .getBytes(StandardCharsets.UTF_8), sharedSecret));
            // 更新地址
            if (CommonUtil.updateAddress(address, MyApplication.getPublicKeyStr(), ciphertext)) {
                Log.e(TAG, key + "：Address通知成功");
                CommonUtil.insertLog(key + "：Address通知成功");
                // Success drops the key, and i-- cancels the loop's i++ while the size shrinks by
                // one, so each key present at the start is tried once. Example: with [A, B], A
                // succeeds, so i stays 0 and the size goes to 1. B then fails and is re-offered, i
                // becomes 1, and the loop ends with [B].
                i--;
            } else {
                // 如果更新地址失败，那么就等待重试
                Log.e(TAG, key + "：Address通知失败");
                CommonUtil.insertLog(key + "：Address通知失败");
                // A failed contact returns to the tail, so it is retried on the next tick and not
                // again within this pass.
                toNotifyWhomQueue.offer(key);
            }
        }

        // 保存队列
        SharedPreferences prefs = getSharedPreferences("elephant", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("toNotifyWhomQueue", JSON.toJSONString(toNotifyWhomQueue));
        // Saved after every pass so contacts already notified are not notified again after a
        // restart.
        editor.apply();
    }
}
