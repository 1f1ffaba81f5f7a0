/*
 * Runs a liveness face capture on top of the SDK's detection activity, then either checks the
 * captured face against the current user on the server or hands the image back to the caller.
 * onCreate loads quality thresholds into the SDK before the base activity is created. When
 * detection completes, the highest-scoring cropped image is picked, and the "fromWhere" extra
 * decides whether it is re-encoded as JPEG and uploaded for matching or stored in a static field
 * on FaceRecognitionManager. Failures open a non-cancelable error dialog that pauses detection;
 * retry resumes detection, cancel finishes the activity.
 */
package com.lanbevex.module_sign.activity.sign.main.face.verify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.listener.IInitCallback;
import com.baidu.idl.face.platform.model.ImageInfo;
import com.baidu.idl.face.platform.ui.FaceDetectActivity;
import com.baidu.idl.face.platform.utils.Base64Utils;
import com.lanbevex.compose.network.ResultCallback;
import com.lanbevex.module_sign.activity.sign.main.face.verify.model.FaceRecoResult;
import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.SpeechError;

import common.AppLogger;
import toast.ToastUtils;

import quality.FaceQualityConfigLoader;

import config.FaceQualityConfig;

import storage.PreferenceStore;

import dialog.FaceErrorDialog;

import face.FaceHttpClient;
import face.FaceRecognitionManager;
import face.ImageFileUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectExpActivity extends FaceDetectActivity implements FaceErrorDialog.ErrorDialogListener {
    private Context context = null;
    /**
     * Only the first error dialog waits 100 ms between show and setting its message;
     * showErrorDialog clears this after its first use.
     */
    private boolean needDelay = true;

    // 人脸验证
    private FaceRecognitionManager verifyManager;
    /**
     * JPEG bytes of the chosen crop, filled by handleDetectResult; startVerify uploads only when
     * this is non-null and non-empty.
     */
    private byte[] imageBytes = null;
    private String fromWhere = null;
    /**
     * Read once when the activity object is built; a server match counts only if a subject id
     * equals this value.
     */
    private String userId = ImageFileUtils.getUserId();

    private FaceErrorDialog verifyDialog;
    private ProgressDialog progressDialog;

    // 身份验证回调
    private final IdentityListener identityListener = new IdentityListener() {
        @Override
        public void onError(SpeechError error) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showError("错误码：" + error.getErrorCode() + "，" + error.getErrorDescription());
            mIsCompletion = false;
            showErrorDialog("人脸验证出错！");
        }

        @Override
        public void onResult(IdentityResult result, boolean isLast) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            try {
                JSONObject object = new JSONObject(result.getResultString());
                AppLogger.log(TAG, "object is: " + object.toString());
                if ("accepted".equalsIgnoreCase(object.getString("decision"))) {
                    finishWithResult(true, "通过验证");
                } else {
                    finishWithResult(false, "人脸信息不匹配！");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };


    /**
     * 将base64字符转换为bmp
     */
    private Bitmap base64ToBitmap(String base64Data) {
        // Both steps use the same NO_WRAP flag as the encoding in uploadFaceImage; BitmapFactory
        // returns null for bytes it cannot decode, which the non-verify branch of
        // handleDetectResult maps to RESULT_CANCELED.
        byte[] bytes = Base64Utils.decode(base64Data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private void uploadFaceImage() {
        // 将照片转换为base64
        String base64Data = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

        // The whole JPEG goes to the server as one base64 string under the "file" key.
        Map<String, String> params = new HashMap<>();
        params.put("file", base64Data);

        FaceHttpClient.uploadFace(params, new ResultCallback<FaceRecoResult>() {
            @Override
            public void onError(@NonNull Request call, @NonNull Exception error) {
                super.onError(call, error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                finishWithResult(false, "人脸验证出错！");
            }

            @Override
            public void onResponse(@Nullable FaceRecoResult response, @Nullable Integer errorCode, @Nullable String errorString) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                boolean isSuccess = false;

                // Only the first result entry is examined; success needs a subject whose id equals
                // userId with similarity strictly above 0.9, so 0.9 fails and 0.91 passes.
                if (response != null && response.getResult() != null && !response.getResult().isEmpty()) {
                    FaceRecoResult.Result result = response.getResult().get(0);
                    if (result != null && result.getSubjects() != null) {
                        for (FaceRecoResult.Result.Subject subject : result.getSubjects()) {
                            if (Objects.equals(subject.getSubject(), userId) && subject.getSimilarity() != null && subject.getSimilarity() > 0.9) {
                                isSuccess = true;
                                break;
                            }
                        }
                    }
                }

                // From the settings verification entry the outcome is returned as a bare result
                // code, so a mismatch finishes the activity instead of showing the retry dialog.
                if ("FROM_SETTING_CNBI_VERIFY".equals(fromWhere)) {
                    if (isSuccess) {
                        setResult(Activity.RESULT_OK);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                    finish();
                } else {
                    if (isSuccess) {
                        finishWithResult(isSuccess, "通过验证！");
                    } else {
                        finishWithResult(isSuccess, "未找到匹配的人脸模型，请重试！注意：请确保已完成人脸注册，如已完成注册，可继续注册多个人脸以提高识别率。");
                    }
                }
            }
        });
    }

    private void startVerify() {
        // With no image bytes nothing is uploaded and no progress or error dialog is shown.
        if (imageBytes != null && imageBytes.length > 0) {
            progressDialog.setMessage("验证中...");
            progressDialog.show();

            uploadFaceImage();
        }
    }

    // 活体检测回调
    @Override
    public void onDetectCompletion(FaceStatusNewEnum status, String message, HashMap<String, ImageInfo> base64ImageCropMap,
                                   HashMap<String, ImageInfo> base64ImageSrcMap) {
        super.onDetectCompletion(status, message, base64ImageCropMap, base64ImageSrcMap);
        // Only an OK status while mIsCompletion is true reaches handleDetectResult; a timeout
        // reveals the background and opens the error dialog, and any other status is ignored here.
        if (status == FaceStatusNewEnum.OK && mIsCompletion) {
            handleDetectResult(base64ImageCropMap, base64ImageSrcMap);
        } else if (status == FaceStatusNewEnum.DetectRemindCodeTimeout) {
            if (mViewBg != null) {
                mViewBg.setVisibility(View.VISIBLE);
            }
            showErrorDialog("人脸采集超时！");
        }
    }

    /**
     * 处理活体检测结果
     */
    private void handleDetectResult(HashMap<String, ImageInfo> base64ImageCropMap,
                                    HashMap<String, ImageInfo> base64ImageSrcMap) {
        String imgBase64 = null;
        if (base64ImageCropMap != null && base64ImageCropMap.size() > 0) {
            List<Map.Entry<String, ImageInfo>> list = new ArrayList<>(base64ImageCropMap.entrySet());
            // Each key must have at least three underscore-separated parts whose third parses as a
            // float; sorting by it descending puts the best score first, e.g. "a_b_0.95" before
            // "a_b_0.80".
            Collections.sort(list, new Comparator<Map.Entry<String, ImageInfo>>() {
                @Override
                public int compare(Map.Entry<String, ImageInfo> o1, Map.Entry<String, ImageInfo> o2) {
                    String[] o1Score = o1.getKey().split("_");
                    String[] o2Score = o2.getKey().split("_");
                    Float a = Float.valueOf(o1Score[2]);
                    Float b = Float.valueOf(o2Score[2]);
                    return b.compareTo(a);
                }
            });
            imgBase64 = list.get(0).getValue().getBase64();
        }

        // An empty string or the settings value takes the server-verification path; any other
        // value, including a missing extra (null), takes the return-bitmap path.
        if ("".equals(fromWhere) || "FROM_SETTING_CNBI_VERIFY".equals(fromWhere)) {
            Bitmap bitmap = base64ToBitmap(imgBase64);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes the decoded crop as JPEG at quality 100 before upload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // 将bitmap转换为byte数组
            imageBytes = baos.toByteArray();
            startVerify();
        } else {
            // The bitmap reaches the caller through a static field rather than the result intent;
            // RESULT_OK is set only when decoding produced a bitmap.
            FaceRecognitionManager.lastBitmap = base64ToBitmap(imgBase64);
            if (FaceRecognitionManager.lastBitmap != null) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }

    /**
     * Success returns RESULT_OK with extra "verify_result" = "accepted"; failure clears
     * mIsCompletion so onDetectCompletion ignores completions until the flag is set again, then
     * shows the message in the error dialog.
     */
    private void finishWithResult(boolean isSuccess, String msg) {
        if (isSuccess) {
            // 成功
            ToastUtils.showSuccess(msg);
            mIsCompletion = true;
            Intent data = new Intent();
            data.putExtra("verify_result", "accepted");
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // 显示验证失败页面
            mIsCompletion = false;
            showErrorDialog(msg);
        }
    }

    /**
     * 初始化人脸SDK
     */
    private void initFaceSdk() {
        // If the quality config cannot be loaded, SDK initialization is skipped entirely and only
        // a toast is shown.
        if (!configFaceSdk()) {
            ToastUtils.showError("初始化失败 = json配置文件解析出错");
            return;
        }
        FaceSDKManager.getInstance()
                .initialize(context, "YOUR_FACE_LICENSE_ID", "idl-license.face-android", new IInitCallback() {
                    @Override
                    public void initFailure(int errCode, final String errMsg) {
                        // Both init callbacks post their log and toast through runOnUiThread so
                        // the toast is shown on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "初始化失败 = " + errCode + " " + errMsg);
                                ToastUtils.showWarning("初始化失败 = " + errCode + ", " + errMsg);
                            }
                        });
                    }

                    @Override
                    public void initSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "初始化成功");
                                ToastUtils.showInfo("初始化成功");
                            }
                        });
                    }
                });
    }

    /**
     * The fromWhere value picks the flow in handleDetectResult: "" or "FROM_SETTING_CNBI_VERIFY"
     * verifies on the server, other values return the bitmap.
     */
    public static Intent newIntent(Context context, String fromWhere) {
        Intent intent = new Intent(context, FaceDetectExpActivity.class);
        intent.putExtra("fromWhere", fromWhere);
        return intent;
    }

    /**
     * 从SDK读取配置信息、质量参数信息等并进行设置
     */
    private boolean configFaceSdk() {
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();

        // The stored quality level defaults to -1 when absent, which falls back to
        // FaceVerifyConfig.qualityDefault; the cast expects the stored value to be an Integer.
        Object qualityKey = new PreferenceStore(context).get("quality_save", -1);
        int quality = (int) qualityKey;

        if (quality == -1) {
            quality = FaceVerifyConfig.qualityDefault;
        }

        // 获得质量参数配置类
        FaceQualityConfigLoader manager = FaceQualityConfigLoader.getInstance();
        manager.init(context.getApplicationContext(), quality);
        FaceQualityConfig qConfig = manager.loadConfig();

        // A null quality config returns false before anything is written to the SDK config.
        if (qConfig == null) {
            return false;
        } else {
            config.setBlurnessValue(qConfig.getBlurness());

            // 设置图片光照范围
            config.setBrightnessValue(qConfig.getBrightness());
            config.setBrightnessMaxValue(qConfig.getBrightnessMax());

            // 眼睛遮挡阈值
            config.setOcclusionLeftEyeValue(qConfig.getOcclusionLeftEye());
            config.setOcclusionRightEyeValue(qConfig.getOcclusionRightEye());

            // 鼻子遮挡阈值
            config.setOcclusionNoseValue(qConfig.getOcclusionNose());

            // 嘴巴遮挡阈值
            config.setOcclusionMouthValue(qConfig.getOcclusionMouth());

            // 左脸遮挡阈值
            config.setOcclusionLeftContourValue(qConfig.getOcclusionLeftContour());

            // 右脸遮挡阈值
            config.setOcclusionRightContourValue(qConfig.getOcclusionRightContour());

            // 下巴遮挡阈值
            config.setOcclusionChinValue(qConfig.getOcclusionChin());

            // 设置人脸姿态角
            config.setHeadPitchValue(qConfig.getHeadPitch());
            config.setHeadYawValue(qConfig.getHeadYaw());
            config.setHeadRollValue(qConfig.getHeadRoll());

            // 设置人脸最小检测阈值
            config.setMinFaceSize(200);
        }

        // 设置非正脸阈值
        config.setNotFaceValue(0.6f);

        // 检测闭眼阈值
        config.setEyeClosedValue(0.7f);
        // 设置缓存图的数量
        config.setCacheImageNum(3);
        // 设置活体动作
        config.setLivenessTypeList(FaceVerifyConfig.livenessTypes);
        // 设置开启随机活体
        config.setLivenessRandom(FaceVerifyConfig.livenessRandom);
        // 设置提示音开关，true：开启，false：关闭
        config.setSound(FaceVerifyConfig.soundEnabled);
        // 设置压缩的图片大小
        config.setScale(1);
        // 设置采集图片高度
        config.setCropHeight(640);
        // 设置采集图片宽度
        config.setCropWidth(480);
        // 设置人脸图片的放大比例
        config.setEnlargeRatio(1.5f);
        // 设置安全级别
        config.setSecType(0);
        // 设置动作检测超时时间
        config.setTimeDetectModule(15000);
        //距离提示范围设置
        config.setFaceFarRatio(0.4f);
        config.setFaceClosedRatio(1f);
        // 设置配置信息
        FaceSDKManager.getInstance().setFaceConfig(config);
        // All the fixed values set after the quality block apply whatever quality level was
        // loaded; returning true lets initFaceSdk go on to initialize the SDK.
        return true;
    }

    // ************************************** UI逻辑 **************************************

    private void showErrorDialog(String msg) {
        // The dialog is shown before its message is set, and onPause stops detection while it is
        // open; onRetry resumes it.
        verifyDialog.show();
        if (needDelay) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        verifyDialog.showError(msg);
        needDelay = false;
        onPause();
    }

    @Override
    public void onRetry() {
        // Retry dismisses the dialog, hides the background shown on timeout and calls onResume to
        // restart capture.
        if (verifyDialog != null) {
            verifyDialog.dismiss();
        }
        if (mViewBg != null) {
            mViewBg.setVisibility(View.GONE);
        }
        onResume();
    }

    @Override
    public void onCancel() {
        if (verifyDialog != null) {
            verifyDialog.dismiss();
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initFaceSdk runs before super.onCreate, so the SDK config is in place before the base
        // activity's creation code runs.
        context = this;

        // 初始化人脸sdk
        initFaceSdk();
        // 获取实例
        verifyManager = FaceRecognitionManager.getInstance();

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        fromWhere = intent.getStringExtra("fromWhere");

        progressDialog = new ProgressDialog(this);
        // Cancelling the progress dialog only closes it; an upload already in flight still
        // delivers its callback.
        progressDialog.setCancelable(true);
        progressDialog.setTitle("请稍后");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            }
        });

        // Back and outside touches cannot close the error dialog, so it closes only through
        // onRetry or onCancel.
        verifyDialog = new FaceErrorDialog(this);
        verifyDialog.setListener(this);
        verifyDialog.setCanceledOnTouchOutside(false);
        verifyDialog.setCancelable(false);
    }
}
