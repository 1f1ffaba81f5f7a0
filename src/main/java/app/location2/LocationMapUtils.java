/*
 * Turns location results from the AMap locating and reverse-geocoding APIs and from Baidu locating
 * and POI search into GetLocationPOIEntity objects. Each converter picks a title from the first
 * non-empty candidate field and falls back to "位置". The class also builds the location file
 * download URL and an AMap static map URL, and turns search error codes into readable messages. It
 * saves a map screenshot bitmap as a JPEG under an image folder in the cache directory, and
 * PreviewUploadTask uploads a file by path and name along with the local user's uid.
 */
package app.location2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.BusinessArea;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;
import com.eva.android.widget.ProgressTask;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rbchat.AppConfig;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.sendlocation.impl.GetLocationPOIEntity;
import com.renvovan.rbchat.network.http.HttpUploader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.image.UiHelper;
import appinfo.AppInfo;
import app.util.BitmapLoader;

public abstract class LocationMapUtils {

   private static final String tag = "c";

   /**
    * Title order is description, then POI name, then street, then the fixed fallback. A null
    * location returns null. Any exception while reading fields or building the entity is printed
    * and also yields null, so callers must handle null in both cases.
    */
   public static GetLocationPOIEntity fromAmapLocation(AMapLocation location) {
      if (location != null) {
         try {
            String title = location.getDescription();
            if (TextUtils.isEmpty(title)) {
               title = location.getPoiName();
            }

            if (TextUtils.isEmpty(title)) {
               title = location.getStreet();
            }

            if (TextUtils.isEmpty(title)) {
               title = "位置";
            }

            // The building id becomes the entity id, and the raw address is used both as the
            // snippet argument here and as the formatted address below.
            GetLocationPOIEntity entity = new GetLocationPOIEntity(location.getBuildingId(), new LatLonPoint(location.getLatitude(), location.getLongitude()), title, location.getAddress());
            entity.setAdCode(location.getAdCode());
            entity.setAdName(location.getDistrict());
            // The street is stored as the business area, because this location object offers no
            // separate business-area field.
            entity.setBusinessArea(location.getStreet());
            entity.setCityCode(location.getCityCode());
            entity.setCityName(location.getCity());
            entity.setProvinceName(location.getProvince());
            entity.setFormattedAddress(location.getAddress());
            return entity;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Title order is building, then neighborhood, then township, then formatted address, then the
    * fallback. A null result, or any exception such as a null RegeocodeAddress, returns null after
    * printing the stack trace.
    */
   public static GetLocationPOIEntity fromRegeocodeResult(RegeocodeResult result) {
      if (result != null) {
         try {
            RegeocodeAddress address = result.getRegeocodeAddress();
            String title = address.getBuilding();
            if (TextUtils.isEmpty(title)) {
               title = address.getNeighborhood();
            }

            if (TextUtils.isEmpty(title)) {
               title = address.getTownship();
            }

            if (TextUtils.isEmpty(title)) {
               title = address.getFormatAddress();
            }

            if (TextUtils.isEmpty(title)) {
               title = "位置";
            }

            // The coordinates come from the original reverse-geocode query point, not from the
            // returned address.
            GetLocationPOIEntity entity = new GetLocationPOIEntity(address.getBuilding(), result.getRegeocodeQuery().getPoint(), title, address.getFormatAddress());
            entity.setAdCode(address.getAdCode());
            entity.setAdName(address.getDistrict());
            // Only the first business area's name is kept, and an empty list leaves it null. A
            // null list would throw here and fall into the catch, so the whole method would return
            // null.
            List<BusinessArea> businessAreas = address.getBusinessAreas();
            String businessArea = null;
            if (businessAreas.size() > 0) {
               businessArea = businessAreas.get(0).getName();
            }

            entity.setBusinessArea(businessArea);
            entity.setCityCode(address.getCityCode());
            entity.setCityName(address.getCity());
            entity.setProvinceName(address.getProvince());
            entity.setFormattedAddress(address.getFormatAddress());
            return entity;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * Same shape as the AMap converter. Title order is location description, then location-type
    * description, then street, then the fallback, and both null input and any exception return
    * null.
    */
   public static GetLocationPOIEntity fromBaiduLocation(BDLocation location) {
      if (location != null) {
         try {
            String title = location.getLocationDescribe();
            if (TextUtils.isEmpty(title)) {
               title = location.getLocTypeDescription();
            }

            if (TextUtils.isEmpty(title)) {
               title = location.getStreet();
            }

            if (TextUtils.isEmpty(title)) {
               title = "位置";
            }

            GetLocationPOIEntity entity = new GetLocationPOIEntity(location.getBuildingID(), new LatLonPoint(location.getLatitude(), location.getLongitude()), title, location.getAddrStr());
            entity.setAdCode(location.getAdCode());
            entity.setAdName(location.getDistrict());
            entity.setBusinessArea(location.getStreet());
            entity.setCityCode(location.getCityCode());
            entity.setCityName(location.getCity());
            entity.setProvinceName(location.getProvince());
            entity.setFormattedAddress(location.getAddrStr());
            return entity;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return null;
   }

   /**
    * A random UUID's 36-character text loses its four hyphens, leaving 32 hex characters, and gets
    * ".jpg" appended. The result is a 36-character file name that is unique in practice.
    */
   public static String randomImageName() {
      String uuid = UUID.randomUUID().toString();
      String name = uuid;
      if(uuid != null) {
         name = uuid.replaceAll("-", "");
         StringBuilder builder = new StringBuilder();
         builder.append(name);
         builder.append(".jpg");
         name = builder.toString();
      }

      return name;
   }

   /**
    * Reads an application meta-data entry under this key. The value is used as the key for AMap
    * web requests, such as the static map URL below.
    */
   public static String getAmapApiKey(Context context) {
      return AppInfo.getMetaValue(context, "com.renvovan.rbchat.amap.web.apikey");
   }

   /**
    * Builds <cache dir>/rainbowchatx_pro/img with no trailing slash. It returns null when the
    * cache dir is null or does not exist on disk. It never creates the img folder; saveMapPreview
    * does that.
    */
   public static String getScreenshotDir() {
      File baseDir = UiHelper.getCacheDir();
      if(baseDir != null && baseDir.exists()) {
         StringBuilder builder = new StringBuilder();
         builder.append(baseDir.getAbsolutePath());
         builder.append("/rainbowchatx_pro/");
         builder.append("img");
         return builder.toString();
      } else {
         return null;
      }
   }

   /**
    * Appends "/" so a bare file name can be concatenated directly; for example ".../img" becomes
    * ".../img/". A null directory stays null.
    */
   public static String getScreenshotDirWithSeparator() {
      String dir = getScreenshotDir();
      if(dir == null) {
         dir = null;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(dir);
         builder.append("/");
         dir = builder.toString();
      }

      return dir;
   }

   /**
    * Returns null when no local user is logged in. Otherwise it appends action=location_d, the
    * user's uid, the file name as given, and need_dump set to 1 for true or 0 for false. For
    * example, needDump=true ends with "&need_dump=1".
    */
   public static String buildLocationFileUrl(Context context, String fileName, boolean needDump) {
      return MyApplication.from(context).getImManager().getLocalUserInfo() != null
            ? AppConfig.binaryDownloaderUrl + "?action=location_d&user_uid=" + MyApplication.from(context).getImManager().getLocalUserInfo().getUser_uid()
               + "&file_name=" + fileName + "&need_dump=" + (needDump ? "1" : "0")
            : null;
   }

   /**
    * Fixed map parameters: zoom 14, scale 2, size 240*100. Latitude is written before longitude,
    * so 31.2 and 121.5 give location=31.2,121.5. A null key is appended by StringBuilder as the
    * text "null".
    */
   public static String buildStaticMapUrl(Context context, double latitude, double longitude) {
      StringBuilder builder = new StringBuilder();
      builder.append("https://restapi.amap.com/v3/staticmap?location=");
      builder.append(latitude);
      builder.append(",");
      builder.append(longitude);
      builder.append("&zoom=14&scale=2&size=240*100&key=");
      builder.append(getAmapApiKey(context));
      return builder.toString();
   }

   /**
    * The message always starts with the prefix and the code. Listed codes then get ", " plus their
    * description, while any other code, such as 999, returns only the prefix.
    */
   public static String getSearchErrorMessage(int errorCode) {
      String message = "搜索结果错误码：" + errorCode;
      switch(errorCode) {
      case 1001:
         message = message + ", 开发者签名未通过";
         break;
      case 1002:
         message = message + ", 用户Key不正确或过期";
         break;
      case 1003:
         message = message + ", 没有权限使用相应的接口";
         break;
      case 1008:
         message = message + ", MD5安全码未通过验证";
         break;
      case 1009:
         message = message + ", 请求Key与绑定平台不符";
         break;
      case 1012:
         message = message + ", 权限不足，服务请求被拒绝";
         break;
      case 1013:
         message = message + ", 该Key被删除";
         break;
      case 1100:
         message = message + ", 引擎服务响应错误";
         break;
      case 1101:
         message = message + ", 引擎返回数据异常";
         break;
      case 1102:
         message = message + ", 高德服务端请求链接超时";
         break;
      case 1103:
         message = message + ", 读取服务结果返回超时";
         break;
      case 1200:
         message = message + ", 请求参数非法";
         break;
      case 1201:
         message = message + ", 请求条件中，缺少必填参数";
         break;
      case 1202:
         message = message + ", 服务请求协议非法";
         break;
      case 1203:
         message = message + ", 服务端未知错误";
         break;
      case 1800:
         message = message + ", 服务端新增错误";
         break;
      case 1801:
         message = message + ", 协议解析错误";
         break;
      case 1802:
         message = message + ", socket 连接超时 - SocketTimeoutException";
         break;
      case 1803:
         message = message + ", url异常 - MalformedURLException";
         break;
      case 1804:
         message = message + ", 未知主机 - UnKnowHostException";
         break;
      case 1806:
         message = message + ", http或socket连接失败 - ConnectionException";
         break;
      case 1900:
         message = message + ", 未知错误";
         break;
      case 1901:
         message = message + ", 参数无效";
         break;
      case 1902:
         message = message + ", IO 操作异常 - IOException";
         break;
      case 1903:
         message = message + ", 空指针异常 - NullPointException";
         break;
      case 2000:
         message = message + ", Tableid格式不正确";
         break;
      case 2001:
         message = message + ", 数据ID不存在";
         break;
      case 2002:
         message = message + ", 云检索服务器维护中";
         break;
      case 2003:
         message = message + ", Key对应的tableID不存在";
         break;
      case 2100:
         message = message + ", 找不到对应的userid信息";
         break;
      case 2101:
         message = message + ", App Key未开通“附近”功能";
         break;
      case 2200:
         message = message + ", 在开启自动上传功能的同时对表进行清除或者开启单点上传的功能";
         break;
      case 2201:
         message = message + ", USERID非法";
         break;
      case 2202:
         message = message + ", NearbyInfo对象为空";
         break;
      case 2203:
         message = message + ", 两次单次上传的间隔低于7秒";
         break;
      case 2204:
         message = message + ", Point为空，或与前次上传的相同";
         break;
      case 3000:
         message = message + ", 规划点（包括起点、终点、途经点）不在中国陆地范围内";
         break;
      case 3001:
         message = message + ", 规划点（包括起点、终点、途经点）附近搜不到路";
         break;
      case 3002:
         message = message + ", 路线计算失败，通常是由于道路连通关系导致";
         break;
      case 3003:
         message = message + ", 步行算路起点、终点距离过长导致算路失败。";
         break;
      case 4000:
         message = message + ", 短串分享认证失败";
         break;
      case 4001:
         message = message + ", 短串请求失败";
         break;
      default:
         break;
      }

      return message;
   }

   /**
    * Unlike the other converters, this one has no try/catch, so a null location inside the PoiInfo
    * throws to the caller. The ad name, business area and city code are left unset.
    */
   public static GetLocationPOIEntity fromPoiInfo(PoiInfo info) {
      if (info == null) {
         return null;
      } else {
         String name = info.getName();
         String title = name;
         if (TextUtils.isEmpty(name)) {
            title = "位置";
         }

         GetLocationPOIEntity entity = new GetLocationPOIEntity(info.getUid(), new LatLonPoint(info.getLocation().latitude, info.getLocation().longitude), title, info.getAddress());
         // The POI's numeric ad code is converted to its decimal string form.
         entity.setAdCode(String.valueOf(info.getAdCode()));
         entity.setCityName(info.getCity());
         entity.setProvinceName(info.getProvince());
         entity.setFormattedAddress(info.getAddress());
         return entity;
      }
   }

   /**
    * Saves the map preview bitmap; returns {Boolean success, File target (may be null)}.
    */
   public static Object[] saveMapPreview(Bitmap bitmap, int mapRenderState, String locationDesc, String fileName) {
      // savedFile stays null unless the name and scaling steps succeed. Callers read index 0 as a
      // Boolean and index 1 as a File.
      File savedFile = null;
      if (bitmap == null) {
         Log.w(tag, "【位置截图-保存】bitmap为空，没有成功截到位置预览图！");
         return new Object[]{Boolean.FALSE, null};
      }

      boolean succeed;
      try {
         if (fileName != null) {
            Log.i(tag, "【位置截图-保存】要保存的文件名为：" + fileName + "，预览图保存进入下一步.....");
            // A factor of 1.0F keeps the original size. A null result is treated as failure and
            // leaves savedFile null.
            Bitmap scaledBitmap = BitmapLoader.scaleBitmap(bitmap, 1.0F, true);
            if (scaledBitmap != null) {
               // Missing parent directories are created so the save can open the file. The mkdirs
               // result is not checked, so a failure there surfaces through saveBitmapToFile
               // instead.
               savedFile = new File(getScreenshotDirWithSeparator() + fileName);
               if (!savedFile.getParentFile().exists()) {
                  savedFile.getParentFile().mkdirs();
               }

               // JPEG quality 30 keeps preview files small for upload.
               boolean saved = BitmapLoader.saveBitmapToFile(scaledBitmap, 30, savedFile);
               String renderDesc;
               // mapRenderState affects only the log text: a nonzero value means the map finished
               // rendering before the capture.
               if (mapRenderState != 0) {
                  renderDesc = "地图渲染完成|截屏无网格";
               } else {
                  renderDesc = "地图未渲染完成|截屏有网格";
               }

               // A false save returns failure without a log line, but savedFile is already set, so
               // index 1 can be non-null even when index 0 is false.
               if (saved) {
                  Log.i(tag, "【位置截图-保存】预览图保存文件成功【OK】（位置：" + savedFile.getAbsolutePath() + "，" + renderDesc + "）");
                  succeed = true;
               } else {
                  succeed = false;
               }
            } else {
               Log.w(tag, "【位置截图-保存】预览图尺寸压缩失败了，结果为null，预览图保存处理提前结束！");
               succeed = false;
            }
         } else {
            Log.w(tag, "【位置截图-保存】要保存的fileName为空，位置预览图无法成功保存哦！");
            succeed = false;
         }
      } catch (OutOfMemoryError e) {
         Log.w(tag, "【位置截图-保存】位置" + locationDesc + "的预览图尺寸压缩时OOM了", e);
         succeed = false;
      } catch (Exception e) {
         Log.w(tag, "【位置截图-保存】位置" + locationDesc + "的预览图保存过程中出错了，原因：" + e.getMessage(), e);
         succeed = false;
      }

      // Autoboxes succeed to a Boolean, so index 0 is always a non-null Boolean.
      return new Object[]{succeed, savedFile};
   }

   /**
    * Upload task run through ProgressTask. It expects params[0] to be the local file path and
    * params[1] the file name. The Boolean returned by doInBackground comes back in
    * onPostExecuteImpl, which only logs the outcome.
    */
   public static class PreviewUploadTask extends ProgressTask {
      private String filePath;
      private String fileName;

      public PreviewUploadTask(Context context) {
         super(context, false);
      }

      @Override
      protected void onPostExecuteImpl(Object result) {
         // A null result logs nothing. Otherwise the result is cast to Boolean to choose the
         // success or failure log.
         if (result != null) {
            if ((Boolean) result) {
               Log.i(LocationMapUtils.tag, "【位置截图-上传】预览图文件上传成功【OK】（" + this.filePath + "）");
            } else {
               Log.w(LocationMapUtils.tag, "【位置截图-上传】预览图文件上传失败【NO】（" + this.filePath + "）");
            }
         }

      }

      @Override
      protected Boolean doInBackground(Object... params) {
         // The path and name are stored in fields so the post-execute log can show the path.
         this.filePath = (String) params[0];
         this.fileName = (String) params[1];
         // The local user is read from the application singleton rather than the task's context.
         // With no logged-in user, an empty uid is sent instead of skipping the upload.
         RosterElementEntity localUser = MyApplication.getInstance().getImManager().getLocalUserInfo();
         HashMap params1 = new HashMap<>();
         String userUid;
         if (localUser != null) {
            userUid = localUser.getUser_uid();
         } else {
            userUid = "";
         }

         params1.put("user_uid", userUid);
         params1.put("file_name", this.fileName);
         // The upload result is returned directly and becomes the result handed to
         // onPostExecuteImpl.
         return HttpUploader.upload(this.filePath, this.fileName, AppConfig.locationPreviewUploaderUrl, params1);
      }
   }
}
