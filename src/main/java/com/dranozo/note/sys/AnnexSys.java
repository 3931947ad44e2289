/*
 * A static service for attachments. It reads and counts them through AnnexDao, and some lookups
 * pass each result through clearTimes. It copies and deletes thumbnail and attachment files under
 * a given root path. clearAnnex removes one attachment everywhere: it rewrites every history body
 * and then every note body that refers to the file, dropping blocks whose data-file names it, then
 * clears the reference records and deletes the file and its thumbnail. clearAnnexesForManage runs
 * this over a list, gathers the affected note and history ids without repeats, and reports them to
 * registered listeners as a clearAnnexs event.
 */
package com.dranozo.note.sys;

import com.dranozo.note.entity.Annex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dao.AnnexDao;
import dao.HistoryDao;
import dao.NoteDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.CalendarUtil;
import util.ContentCodec;
import util.Logger;

import rivdoc.BlockUtil;

public class AnnexSys {
    /**
     * This list is shared by all callers. addListener does not check for duplicates, so a listener
     * added twice gets every event twice, and one removeListener call removes only one copy.
     */
    public static List listeners = new ArrayList();
    /**
     * For a clearAnnexs event, data is the map with "note" and "history" id lists built by
     * clearAnnexesForManage.
     */
    public static class AnnexEvent {
        public AnnexHandleType type;
        public Object data;

        public AnnexEvent(AnnexHandleType _type, Object _data) {
            this.type = _type;
            this.data = _data;
        }
    }

    public enum AnnexHandleType {
        clearAnnexs,
        ;

        public static AnnexHandleType[] allTypes() {
            return new AnnexHandleType[]{
                    clearAnnexs,
            };
        }
    }

    public interface AnnexListener {
        void onAnnexEvent(AnnexEvent event);
    }

    public static void addListener(AnnexListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(AnnexListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners(AnnexEvent event) {
        // The for-each walks a copy, so null listeners can be removed from the list as they are met.
        for (AnnexListener listener : new ArrayList<AnnexListener>((List<AnnexListener>) listeners)) {
            if (listener == null) {
                listeners.remove(null);
                continue;
            }
            // A listener that throws ClassCastException is skipped and the loop goes on; any other
            // exception stops delivery to the rest.
            try {
                listener.onAnnexEvent(event);
            } catch (ClassCastException e) {
            }
        }
    }

    //region get
    public static Annex getAnnex(String fileId) {
        // The result is null when no row matches, and clearTimes runs only on a found annex.
        Annex it = AnnexDao.findById(fileId);
        if (it != null) {
            clearTimes(it);
        }
        return it;
    }

    /**
     * Unlike most methods here this one is an instance method. Its third argument goes to the dao
     * unchanged, and every element is cast to Annex.
     */
    public List listByType(com.dranozo.note.entity.RivNodeType lineType, String refId, boolean 降序) {
        AnnexDao dao = new AnnexDao();
        List list = dao.listByType(lineType, refId, 降序);
        for (Object it : list) {
            clearTimes((Annex) it);
        }
        return list;
    }

    public List listRecentByType(com.dranozo.note.entity.RivNodeType type, String key, boolean 降序) {
        AnnexDao dao = new AnnexDao();
        // Null and "lately" both reach the dao as a null key.
        if (key == null || key.equals("lately")) {
            key = null;
        }
        List list = dao.listRecentByType(type, key, 降序);
        for (Object it : list) {
            clearTimes((Annex)it);
        }
        return list;
    }

    /**
     * The list and count methods below return dao results directly, without calling clearTimes.
     */
    public static List listByFlag(Annex.SyncFlag flag, int count) {
        return AnnexDao.listByFlag(flag, count);
    }

    public static List listByNote(String noteId) {
        return AnnexDao.listByNote(noteId);
    }

    public static long getTotalSize() {
        return AnnexDao.sumSize();
    }

    public static int countByFlag(Annex.SyncFlag flag) {
        return AnnexDao.countByFlag(flag);
    }
    public static int countAll() {
        return AnnexDao.countAll();
    }
    public static List listAll() {
        return AnnexDao.listAll();
    }

    public static boolean hasAnnexes() {
        return AnnexDao.hasAny();
    }
    //endregion

    public static boolean hasFlag(String fileId, Annex.SyncFlag flag) {
        return AnnexDao.hasFlag(fileId, flag);
    }
    public static boolean updateFlag(String fileId, Annex.SyncFlag flag, Instant updateTime) {
        return AnnexDao.updateFlag(fileId, flag, updateTime);
    }
    public static boolean existsAnnex(String hash, String name) {
        return AnnexDao.exists(hash, name);
    }
    public static boolean isExpired(String fileId, Instant expiredTime) {
        return AnnexDao.isExpired(fileId, expiredTime);
    }

    public static void deleteAnnex(String fileId) {
        AnnexDao.deleteById(fileId);
    }

    public static void copyThumb(String fullRootPath, String src, String noteId) {
        try {
            // The source is copied to noteThumb/<noteId>.webp under the root, replacing any
            // existing file. A failure, such as a missing noteThumb folder, is only printed.
            Files.copy(Paths.get(fullRootPath, src), Paths.get(fullRootPath, "noteThumb", noteId + ".webp"), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            System.err.println("copy fail: " + e.getMessage());
        }
    }

    public static void deleteThumb(String fullRootPath, String noteId) {
        // This builds the same noteThumb/<noteId>.webp path that copyThumb writes. The result of
        // delete is ignored.
        File thumbFile = new File(fullRootPath + "/noteThumb/" + noteId + ".webp");
        if (thumbFile.exists()) {
            thumbFile.delete();
        }
    }

    public static void clearTimes(Annex annex) {
        if (annex == null) return;
        CalendarUtil.clearTime(annex.getUpdateTime());
        CalendarUtil.clearTime(annex.getCreateTime());
    }

    public static void deleteFiles(String fullRootPath, JSONArray fileNames) {
        // The deletion runs on a new thread, so this method returns before any file is removed. An
        // entry that cannot be read as a string is printed and skipped.
        new Thread(() -> {
            for (int i = 0; i < fileNames.length(); i++) {
                try {
                    String file_name = fileNames.getString(i);
                    File file = new File(fullRootPath, file_name);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //region clearAnnex
    public static Map clearAnnexesForManage(List list, String fullRootPath) {
        List tNote = new ArrayList();
        List tNoteHistory = new ArrayList();
        for (Object it : list) {
            Annex annex = (Annex) it;
            Map map = clearAnnex(annex, fullRootPath);
            // A null map means a body could not be rewritten. The annex is logged and skipped, but
            // any bodies it had already updated stay updated.
            if(map == null){
                Logger.error("clearAnnexsForManage", "fail: " + annex.getFileId() + " name: " + annex.getFileName(), null);
                continue;
            }
            List mapNote = (List)map.get("note");
            for (String noteId : (List<String>)mapNote) {
                // The first occurrence wins, in order. For example, annexes touching notes [n1,n2]
                // and [n2,n3] give [n1,n2,n3].
                if(!tNote.contains(noteId)) {
                    tNote.add(noteId);
                }
            }
            List mapHis = (List)map.get("history");
            for (String hisId : (List<String>)mapHis) {
                if(!tNoteHistory.contains(hisId)) {
                    tNoteHistory.add(hisId);
                }
            }
        }

        Map clearMap = new HashMap<>();
        clearMap.put("note", tNote);
        clearMap.put("history", tNoteHistory);

        // Listeners are told only when at least one note or history was touched.
        if(tNote.size() > 0 || tNoteHistory.size() > 0) {
            notifyListeners(new AnnexEvent(AnnexHandleType.clearAnnexs, clearMap));
        }
        return clearMap;
    }

    /**
     * 清掉这个file，包括所有引用，并删除文件
     * @param annex 附件
     * @return 受影响的note和history的id
     */
    public static Map clearAnnex(Annex annex, String fullRootPath) {
        String fileId = annex.getFileId();
        String fileName = annex.getFileName();

        // Each entry is a String array: [0] is the row id and [1] its stored body. For notes, [2]
        // equal to "1" means the body is encoded.
        Map refs = AnnexDao.findRefs(fileId);

        List updateNote = new ArrayList();
        List updateHistory = new ArrayList();

        List<String[]> listHistory = (List<String[]>) refs.get("history");
        for (String[] item : listHistory) { //history在前，先更新history
            updateHistory.add(item[0]);
            String str = removeAnnexFromDoc(item[1], fileName);
            if (str == null) {
                return null;
            }
            str = ContentCodec.encode(str);
            // History bodies are always re-encoded before saving.
            HistoryDao.updateBody(item[0], str);
        }
        // This runs only after every history body is rewritten. An earlier null return leaves the
        // references in place.
        HistoryDao.deleteRefs(fileId);

        //更新笔记中的内容
        List<String[]> listNote = (List<String[]>) refs.get("note");
        for (String[] item : listNote) { //note在后，再更新note
            updateNote.add(item[0]);
            String str = removeAnnexFromDoc(item[1], fileName);
            if (str == null) {
                return null;
            }
            // A note body is encoded again only when it was marked "1".
            if (item[2].equals("1")) {
                str = ContentCodec.encode(str);
            }
            NoteDao.updateBody(item[0], str);
        }
        AnnexDao.removeRefs(fileId);

        //删除根目录下原文件及缩略图
        try {
            //删除根目录附件
            Files.deleteIfExists(Paths.get(fullRootPath, annex.getFileDir(), annex.getFileType(), fileName));
            //删除缩略图
            int dot = fileName.lastIndexOf(".");
            // The thumbnail name replaces the last extension: "photo.jpg" gives "photo.webp",
            // "a.b.png" gives "a.b.webp", and "README" gives "README.webp".
            String thumb = (dot < 0 ? fileName : fileName.substring(0, dot)) + ".webp";
            Files.deleteIfExists(Paths.get(fullRootPath, annex.getFileDir(), "thumb", thumb));
        } catch (IOException e) {
            //删除失败
            e.printStackTrace();
        }

        Map map = new HashMap<>();
        map.put("note", updateNote);
        map.put("history", updateHistory);
        return map;
    }

    /**
     * 从doc中删除指定filename的附件
     * @param history_body 文本
     * @param fileName 文件名
     * @return 处理结果
     */
    public static String removeAnnexFromDoc(String history_body, String fileName) {
        try {
            // A failure in decoding, in parsing, or from a child without "type" is logged and
            // yields null.
            String s = ContentCodec.decode(history_body);
            JSONObject jsonObj = new JSONObject(s);
            // 1. 初始化处理队列
            Deque<JSONObject> deque = new ArrayDeque<>();
            deque.addLast(jsonObj);
            // 2. 非递归DFS遍历
            while (!deque.isEmpty()) {
                // Taking from the tail makes the deque a stack, so nodes are visited depth first.
                JSONObject parent = deque.pollLast(); // 从队尾取出节点
                if(parent.has("children")) {
                    JSONArray parentChildren = parent.getJSONArray("children");
                    List emptyIndexList = new ArrayList();
                    // 3. 逆序遍历子节点
                    for (int i = parentChildren.length() - 1; i >= 0; i--) {
                        JSONObject child = parentChildren.getJSONObject(i);
                        String type = child.getString("type");
                        //块类型：检查是否引用了该附件
                        if (BlockUtil.blockTypes.contains(type)) {
                            if (child.has("attrs")) {
                                String file = BlockUtil.getAttr(child, "data-file");
                                // Matches the exact file name, or a path ending in /fileName.
                                if (file != null && (file.equals(fileName) || file.endsWith("/" + fileName))) {
                                    // Indices are collected from high to low because the loop runs
                                    // backwards.
                                    emptyIndexList.add(i);
                                }
                            }
                        } else { //其他节点压到stack中，等待处理
                            deque.addLast(child);
                        }
                    }
                    // 删除引用该附件的节点（索引为逆序）
                    for (int index : (List<Integer>)emptyIndexList) {
                        // Removing higher indices first keeps the lower ones valid. Matches at 4
                        // and 1 remove 4, then 1.
                        parentChildren.remove(index);
                    }
                }
            }

            // The rewritten tree is returned as plain JSON, and callers decide whether to encode
            // it.
            return jsonObj.toString();
        } catch (Exception e) {
            Logger.error("clearAnnexBlockInDoc", "fail: " + fileName, e);
            e.printStackTrace();
        }
        return null;
    }
    //endregion
}
