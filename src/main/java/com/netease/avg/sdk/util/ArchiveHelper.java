/*
 * Turns archive (save slot) operations into JSON replies made of a status and data. Status starts
 * at 500 and becomes 200 only on success. saveArchive stores the image and save payloads through
 * GameSaveUtils under the keys "image_<saveId>" and "save_<saveId>", then writes an
 * ArchiveDataBean row that holds those keys instead of the payloads. queryArchive and
 * queryArchiveList look the keys up again to return the payloads. getAllArchives and
 * insertArchives work on raw ArchiveDataBean rows; insertArchives inserts inside one DAO session
 * transaction and reports the outcome through ArchiveCallback.
 */
package com.netease.avg.sdk.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.netease.avg.sdk.bean.ListArchiveBean;
import com.netease.avg.sdk.bean.OneArchiveBean;
import com.netease.avg.sdk.bean.SaveArchiveBean;
import com.netease.avg.sdk.callback.ArchiveCallback;
import com.netease.avg.sdk.db.ArchiveDaoUtil;
import com.netease.avg.sdk.db.DaoManager;
import com.netease.avg.sdk.db.GameSaveUtils;
import com.netease.avg.sdk.db.entity.ArchiveDataBean;

import java.util.ArrayList;
import java.util.List;

public class ArchiveHelper {

    /**
     * Every exit returns JSON rather than throwing. A missing saveId or gameId, or a null
     * archiveDaoUtil, yields status 500 with no data, and so does any exception from storage or
     * the DAO.
     */
    public static String saveArchive(ArchiveDaoUtil archiveDaoUtil, String gameId, String saveId, String image, String save, String saveName, int isAuto,
                                     int isZip, long createTime, long modifyTime, Integer position) {
        SaveArchiveBean saveArchiveBean = new SaveArchiveBean();
        saveArchiveBean.setStatus(500);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        try {
            // Refuse to save when less than 20 MB of storage is left
            long size = StorageUtils.getAvailableStorage();
            if (size < 20 * 1024 * 1024) {
                ToastUtils.getInstance().show("容量空间不足，请清理空间");
                return gson.toJson(saveArchiveBean);
            }
            if (TextUtils.isEmpty(saveId) || TextUtils.isEmpty(gameId) || archiveDaoUtil == null) {
                return gson.toJson(saveArchiveBean);
            }
            // The raw image and save passed in here are replaced by their storage keys a few lines
            // below.
            ArchiveDataBean archiveDataBean = new ArchiveDataBean(gameId, saveId, image, save, saveName, createTime, modifyTime, isAuto, isZip, position);
            archiveDataBean.setUserid(AvgPrefs.getUserIdOrGuest());
            // Image and save data are stored separately; the archive row only keeps their keys
            GameSaveUtils.insertData("image_" + saveId, image);
            GameSaveUtils.insertData("save_" + saveId, save);
            archiveDataBean.setImage("image_" + saveId);
            archiveDataBean.setSave("save_" + saveId);
            // Only the DAO insert result decides between 200 and 500; the return values of the two
            // GameSaveUtils writes are not checked.
            boolean result = archiveDaoUtil.insertData(archiveDataBean);
            if (result) {
                saveArchiveBean.setStatus(200);
                saveArchiveBean.setData("OK");
            } else {
                saveArchiveBean.setStatus(500);
                saveArchiveBean.setData("ERROR");
            }
            return gson.toJson(saveArchiveBean);
        } catch (Exception e) {
            saveArchiveBean.setStatus(500);
            saveArchiveBean.setData("ERROR");
            return gson.toJson(saveArchiveBean);
        }
    }

    public static String queryArchive(ArchiveDaoUtil archiveDaoUtil, String saveId) {
        OneArchiveBean oneArchiveBean = new OneArchiveBean();
        oneArchiveBean.setStatus(500);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        try {
            if (TextUtils.isEmpty(saveId) || archiveDaoUtil == null) {
                return gson.toJson(oneArchiveBean);
            }
            ArchiveDataBean archiveDataBean = archiveDaoUtil.queryOne(saveId);
            // Only a save field that begins with "save_<saveId>", as written by saveArchive, is
            // swapped for the stored payload; any other value is returned unchanged.
            if (!TextUtils.isEmpty(archiveDataBean.getSave()) && archiveDataBean.getSave().startsWith("save_" + saveId)) {
                archiveDataBean.setSave(GameSaveUtils.queryOne("save_" + saveId));
            }
            if (archiveDataBean != null) {
                oneArchiveBean.setStatus(200);
                // The reply carries only the save payload, not the image or other metadata.
                OneArchiveBean.DataBean oneData = new OneArchiveBean.DataBean();
                oneData.setSave(archiveDataBean.getSave());
                oneArchiveBean.setData(oneData);
            } else {
                oneArchiveBean.setStatus(500);
            }
            return gson.toJson(oneArchiveBean);
        } catch (Exception e) {
            oneArchiveBean.setStatus(500);
            oneArchiveBean.setData(null);
            return gson.toJson(oneArchiveBean);
        }
    }

    public static String queryArchiveList(ArchiveDaoUtil archiveDaoUtil, String gameId) {
        ListArchiveBean listArchiveBean = new ListArchiveBean();
        listArchiveBean.setStatus(500);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        try {
            if (TextUtils.isEmpty(gameId) || archiveDaoUtil == null) {
                return gson.toJson(listArchiveBean);
            }
            // A null list gives status 500, while an empty list gives status 200 with an empty
            // data array.
            List<ArchiveDataBean> dataList = archiveDaoUtil.queryAll(gameId);
            if (dataList != null) {
                listArchiveBean.setStatus(200);
                List<ListArchiveBean.DataBean> list = new ArrayList<ListArchiveBean.DataBean>();
                for (ArchiveDataBean data : dataList) {
                    if (data != null) {
                        ListArchiveBean.DataBean tmpData = new ListArchiveBean.DataBean();
                        tmpData.setImage(data.getImage());
                        tmpData.setSaveId(data.getId());
                        tmpData.setSaveName(data.getSavename());
                        tmpData.setIsAuto(data.getIsauto());
                        tmpData.setIsZip(data.getIszip());
                        tmpData.setCreateTime(data.getCreattime());
                        tmpData.setModifyTime(data.getModifytime());
                        tmpData.setSave(data.getSave());
                        tmpData.setPosition(data.getPosition());
                        data.setModifytime(data.getModifytime());
                        // As with the save field, an image field holding "image_<saveId>" is
                        // resolved to the stored image, so each entry carries the image itself
                        // rather than its key.
                        if (!TextUtils.isEmpty(tmpData.getImage()) && tmpData.getImage().startsWith("image_" + tmpData.getSaveId())) {
                            tmpData.setImage(GameSaveUtils.queryOne("image_" + tmpData.getSaveId()));
                        }
                        // The save payload is blanked for every entry, which keeps the listing to
                        // metadata and images; queryArchive fetches a single save.
                        tmpData.setSave("");
                        list.add(tmpData);
                    }
                }
                listArchiveBean.setData(list);
            } else {
                listArchiveBean.setStatus(500);
            }
            return gson.toJson(listArchiveBean);
        } catch (Exception e) {
            listArchiveBean.setStatus(500);
            listArchiveBean.setData(null);
            return gson.toJson(listArchiveBean);
        }
    }


    /**
     * Returns an empty list when archiveDaoUtil is null, otherwise whatever queryAll() returns.
     */
    public static List<ArchiveDataBean> getAllArchives(ArchiveDaoUtil archiveDaoUtil) {
        List<ArchiveDataBean> dataList = new ArrayList<>();
        if (archiveDaoUtil != null) {
            dataList = archiveDaoUtil.queryAll();
        }
        return dataList;
    }

    /**
     * Runs on the calling thread, and every archive is stamped with the given userid before
     * insertion, replacing any earlier value. The callback reports true once runInTx returns, even
     * if individual insertData calls returned false. It reports false if anything throws,
     * including for a null archives list or archiveDaoUtil. uuid is only passed back so the caller
     * can match the result.
     */
    public static void insertArchives(final String uuid, final String userid, final List<ArchiveDataBean> archives, final ArchiveCallback callback, final ArchiveDaoUtil archiveDaoUtil) {
        try {
            DaoManager.getInstance().getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (ArchiveDataBean dataBean : archives) {
                        dataBean.setUserid(userid);
                        archiveDaoUtil.insertData(dataBean);
                    }
                }
            });
            if (callback != null) {
                callback.onResult(uuid, true);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onResult(uuid, false);
            }
        }
    }
}
