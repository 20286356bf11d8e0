/*
 * Fetches a download task list as XML from a URL, parses it with DOM, and merges each DownloadItem
 * into the local content database. xmlParse reads every DownloadList child of the root element. It
 * fills a fresh ContentInfo from each DownloadItem's child elements, downloading the RO package as
 * soon as a RoUrl element appears. It then uses the ProductGuid to decide whether to insert,
 * replace, leave alone, or report as finished to the platform. ConfigInfo supplies the home
 * directory, industry code and member account. The MemberAccount element can overwrite that
 * account in ConfigInfo. Any exception stops the whole run and makes xmlParse return false.
 */
package com.quatetix.XMLParse;

import com.quatetix.ConfigInfo;
import com.quatetix.ContentInfo;
import com.quatetix.Db.DBHelper;
import com.quatetix.EReaderLog;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.FileUtils.HttpDownloader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Title: 对downloadtasklist进行解析
 * </p>
 */

public class ParseDownloadList {

    /**
     * Tag passed as the first argument of every log call in this class.
     */
    private String TAG = "ParseDownloadList";
    private EReaderLog log;
    /**
     * Returns the value of the node's first child, which is the text for an element like
     * <Author>abc</Author>. It returns null when the node is null or has no children, as with
     * <Author/>. It also returns null when the first child is an element, since DOM gives element
     * nodes a null value. Callers must therefore handle null for every field.
     */
    private String getMyTextNode(Node n) {
        String name = null;
        if (null != n) {
            Node fchild = n.getFirstChild();
            if (null != fchild) {
                name = fchild.getNodeValue();
            }
        }
        return name;
    }

    /**
     * Downloads and parses the list at xmlURL and writes one record per DownloadItem into mDB. It
     * returns true only if no exception occurred anywhere. Records written for items handled
     * before a failure stay in the database.
     */
    @SuppressWarnings("static-access")
    public boolean xmlParse(String xmlURL,DBHelper mDB) {

        // Read once and reused for the RO package directory of every item.
        String homeDir = ConfigInfo.getHomeDir();
        ConfigInfo.getTerminalSpecID();
        ConfigInfo.getTerminalID();
        boolean ret = true;
        // The factory is hardened before any builder is created, so the builder made from it
        // inherits these settings.
        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
        try {
            // 禁止 DOCTYPE，防止外部实体注入；解析器不支持时忽略
            domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 该解析器不支持此特性
        }
        // Entity references are kept as nodes rather than replaced by their text, so their content
        // never reaches getMyTextNode.
        domfac.setExpandEntityReferences(false);
        try {
            // 建立一个解析器
            log.log(TAG, "begin  parse");
            // Created after the factory settings above, because a builder does not see factory
            // changes made later.
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();

            // The list is read straight from the network. A connection or read failure ends in the
            // outer catch, and the method returns false. The stream is closed either way.
            InputStream downTasklistInXML=HttpDownloader
			.getInputStreamFromUrl(xmlURL);

            Document doc;
            try {
                doc = dombuilder.parse(downTasklistInXML);
            } finally {
                downTasklistInXML.close();
            }
            // The root element itself is not checked by name; only its children are searched.
            Element root = doc.getDocumentElement();
            // 获取 XHRDBOSS 节点列表
            NodeList XHRDBOSS = root.getChildNodes();
            // Every DownloadList child of the root is processed in document order, so several
            // lists in one response all get merged.
            if (XHRDBOSS != null) {
                // 获取 DownloaList 节点
                for (int i = 0; i < XHRDBOSS.getLength(); i++) {
                    // 获取一个 DownloaList 节点
                    Node downloadlist = XHRDBOSS.item(i);
                    // Whitespace between tags becomes text nodes named #text, which fail this name
                    // test and are skipped.
                    if (downloadlist.getNodeName().equals("DownloadList")) {

                        // Same filtering as above: only children named DownloadItem become
                        // records, and any other child is ignored.
                        NodeList Downlists = downloadlist.getChildNodes();
                        if (Downlists != null) {
                            // 循环获取 Downlist 节点
                            for (int j = 0; j < Downlists.getLength(); j++) {
                                // 获取一个 Downlist 节点
                                Node downloadItem = Downlists.item(j);
                                if (downloadItem.getNodeName().equals(
                                        "DownloadItem")) {
                                	
                                	// A new object per item keeps values from one item from
                                	// leaking into the next.
                                	ContentInfo cInfo=new ContentInfo();
                                     
                                	// Counters start at zero before the child elements are read.
                                	// An inserted record therefore begins as not yet started, even
                                	// when it replaces an older one.
                                	cInfo.setBreakPoint(0);
                                	cInfo.setProgress(0);
                                	cInfo.setSpeed(0);
                                	cInfo.setStatus(0);
                                	cInfo.setContentSize(0);
                                	cInfo.setIndustryCode(ConfigInfo.getIndustryCode());
                                	
                                	
                                    // Walks the item's children through sibling links and acts
                                    // only on element nodes. An unknown element name falls through
                                    // every branch and is ignored. A repeated element overwrites
                                    // the value set by the earlier one.
                                    for (Node node = downloadItem
                                            .getFirstChild(); node != null; node = node
                                            .getNextSibling()) {
                                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                                            if (node.getNodeName().equals(
                                                    "ProductGuid")) {
                                            	
                                                // The GUID is the key for the database lookup after
                                                // this loop, so an item without it is looked up with
                                                // whatever value ContentInfo holds by default.
                                                String ProductGuid = getMyTextNode(node);
                                                cInfo.setProductGuid(ProductGuid);

                                            } else if (node.getNodeName()
                                                    .equals("CategoryId")) {
                                            	   String CategoryId = getMyTextNode(node);
                                                   // Same rule as DownloadStatus: a missing or bad
                                                   // value keeps the default, and the item is kept.
                                                   if(null!=CategoryId){
                                                   try {
                                                       // A non-numeric value such as "abc" throws
                                                       // NumberFormatException. The exception is printed,
                                                       // and setCategoryId is never called.
                                                       cInfo.setCategoryId(Integer.parseInt(CategoryId));
                                                   } catch (NumberFormatException e) {
                                                       e.printStackTrace();
                                                   }
                                                   }
                                         
                                            } else if (node.getNodeName()
                                                    .equals("ContentName")) {
                                                // The text is stored as given, including null for an
                                                // empty element.
                                                String ContentName = getMyTextNode(node);
                                                    System.out.println("dbg_ContentName=" + ContentName);
                                                    cInfo.setContentName(ContentName);
                                            } else if (node.getNodeName()
                                                    .equals("Author")) {
                                                String Author = getMyTextNode(node);
                                                cInfo.setAuthor(Author);
                                            } else if (node.getNodeName()
                                                    .equals("PressName")) {
                                                String PressName = getMyTextNode(node);
                                                cInfo.setPressName(PressName);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "OriginFileType")) {
                                                // The type chooses the product path. Its ProductPath
                                                // element is skipped further down, so the server
                                                // cannot override this choice.
                                                String OriginFileType = getMyTextNode(node);
                                                // 空元素按无类型处理
                                                if(null==OriginFileType)
                                                    OriginFileType = "";
                                                System.out.println("dbg_OriginFileType====" + OriginFileType);
                                                //根据文件类型来获取不同的存储目录
                                                if(OriginFileType.equals("flv") ||
                                                    OriginFileType.equals("swf") ||
                                                    OriginFileType.equals("3gp") ||
                                                    OriginFileType.equals("mp4")){
                                                	cInfo.setProductPath("视频");
                                                	System.out.println("dbg_setProductPath="+ cInfo.getProductPath());
                                                }else if(OriginFileType.equals("mp3")){
                                                	cInfo.setProductPath("音乐");
                                                	System.out.println("dbg_setProductPath="+ cInfo.getProductPath());
                                                }else{
                                                	cInfo.setProductPath("妙笔生花");
                                                	System.out.println("dbg_setProductPath="+ cInfo.getProductPath());
                                                }
                                                // The stored type carries a leading dot, so "mp4" is
                                                // saved as ".mp4".
                                                cInfo.setOriginFileType("."+OriginFileType);
                                            } else if (node.getNodeName()
                                                    .equals("RoMd5")) {
                                                String RoMd5 = getMyTextNode(node);
                                                cInfo.setRoMD5(RoMd5);
                                            } else if (node.getNodeName()
                                                    .equals("CoMd5")) {
                                                String CoMd5 = getMyTextNode(node);
                                                cInfo.setCoMD5(CoMd5);

                                            } else if (node.getNodeName()
                                                    .equals("OnShelvesDate")) {
                                                String OnShelvesDate = getMyTextNode(node);
                                                cInfo.setOnShelvesDate(OnShelvesDate);
                                            } else if (node.getNodeName()
                                                    .equals("CoUrl")) {
                                                String CoUrl=getMyTextNode(node);
                                                cInfo.setCoUrl(CoUrl);

                                            } else if (node.getNodeName()
                                                    .equals("RoUrl")) {
                                                // The RO package is fetched right here,
                                                // synchronously, before the database is checked. It
                                                // is therefore downloaded again even for items whose
                                                // record is already finished.
                                                String RoUrl = getMyTextNode(node);
                                                
                                                // download the RoPackage
                                                String ROfileName = FileDirectory.getFileNameByURL(RoUrl);
                                                // The directory is derived from the home directory
                                                // read at the start, and the file name from the URL
                                                // itself.
                                                String ROpath = FileDirectory.getRoPath(homeDir);
                                                
                                                // The returned number is only printed. Whatever it
                                                // is, the item is still stored with this RoUrl. An
                                                // exception thrown by the download instead ends the
                                                // whole parse.
                                                int downNum = HttpDownloader.downFile(RoUrl, ROpath, ROfileName);
                                                System.out
                                                .println(ROpath + ROfileName);
                                                System.out.println(RoUrl + "");
                                                System.out.println("download:ROfileName" + ROfileName
                                                                + downNum);
                                                
                                                
                                                // The URL is stored as given. The third update
                                                // branch below compares it with the saved RoUrl to
                                                // detect a changed address.
                                                cInfo.setRoUrl(RoUrl);


                                            }
                                            else if (node.getNodeName().equals(
                                                    "ThumbUrl")) {
                                                String ThumbUrl = getMyTextNode(node);
                                                // The thumbnail address is only stored; nothing is
                                                // fetched for it during parsing.
                                                cInfo.setThumbUrl(ThumbUrl);

                                            } else if (node.getNodeName().equals(
                                                    "DownloadItemID")) {

                                                String DownloadItemID = getMyTextNode(node);
                                                // Kept as text, unlike CategoryId, ProductId and
                                                // Priority, which are converted to int.
                                                cInfo.setDownloadItemId(DownloadItemID);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "ContentSource")) {
                                                // This and the fields that follow are logged and
                                                // then stored as text without checks.
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "ContentSource"+value);
                                                System.out.println("dbg_setContentSource="+ value);
                                                cInfo.setContentSource(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "ProductPath")) {
                                                // ProductPath 由 OriginFileType 决定，此处忽略
                                            }
                                            else if (node.getNodeName().equals(
                                                    "PublishDate")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "PublishDate"
                                                        + value);
                                                cInfo.setPublishDate(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "PressId")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "PressId" + value);
                                                cInfo.setPressId(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "Version")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "Version" + value);
                                                cInfo.setVersion(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "LanguageCode")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "LanguageCode"
                                                        + value);
                                                cInfo.setLanguageCode(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "LanguageName")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "LanguageName"
                                                        + value);
                                                cInfo.setLanguageName(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "DeliveryCreateDate")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG,
                                                        "DeliveryCreateDate"
                                                                + value);
                                                cInfo.setDeliveryCreateDate(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "MemberAccount")) {
                                                // Not stored on the item. A non-empty value that
                                                // differs from the current account replaces the
                                                // global account in ConfigInfo, and the change takes
                                                // effect for every later item and caller.
                                                String value = getMyTextNode(node);
                                                if(null!=value&&!value.equals("")){
                                                // Writing only on a difference avoids setting the
                                                // account again when the server echoes the same
                                                // value.
                                                if(!value.equals(ConfigInfo.getMemberAccount())){
                                                	System.out.println("the memberacc is different");
                                                	ConfigInfo.setMemberAccount(value);
                                                }
                                                }
                                                log.log(TAG,"MemberAccount"+value);
                                            
                                            }
                                            else if (node.getNodeName().equals(
                                                    "ProductName")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "ProductName"
                                                        + value);
                                                System.out.println("dbg_setProductName="+ value);
                                                cInfo.setProductName(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "CategoryName")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "CategoryName"
                                                        + value);
                                                cInfo.setCategoryName(value);
                                            }
                                            else if (node.getNodeName().equals(
                                                    "DownloadStatus")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "DownloadStatus"
                                                        + value);
                                                if(null!=value){
                                                try {
                                                    // A bad value, such as "2a", is printed and skipped,
                                                    // and parsing continues with the next element.
                                                    cInfo.setDownloadStatus(Integer.parseInt(value));
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                                }
                                            }
                                            else if (node.getNodeName().equals(
                                                    "ProductId")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "ProductId"
                                                        + value);
                                                if(null!=value){
                                                try {
                                                    // Same conversion as DownloadStatus: null or
                                                    // non-numeric text leaves the default in place.
                                                    cInfo.setProductId(Integer.parseInt(value));
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                                }
                                            }
                                            else if (node.getNodeName().equals(
                                                    "Priority")) {
                                                String value = getMyTextNode(node);
                                                log.log(TAG, "Priority"
                                                        + value);
                                                if(null!=value){
                                                try {
                                                    // Same rule again: only text that parses as an int
                                                    // changes the priority.
                                                    cInfo.setPriority(Integer.parseInt(value));
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                }
                                                }
                                            }
                                        }
                                    }

                                    // Stamped after all fields are read, in milliseconds since the
                                    // epoch. A replaced record therefore gets the time of this
                                    // parse.
                                    cInfo.setDownloadTime(System.currentTimeMillis());
                                    
                                    // Only the first record returned for the GUID is compared
                                    // below; any further matches are not looked at.
                                    ArrayList<ContentInfo> list = mDB.getContentRecordByGuid(cInfo.getProductGuid());
                                    if (list.isEmpty()){
                                        // A GUID not yet in the database is inserted as a new
                                        // record with the zeroed counters set above.
                                        mDB.insertContentRecord(cInfo);
                                    }
                                    else{
                                        //存在， 更新
                                        ContentInfo info = list.get(0);
                                        
                                        
                                        // A record already finished is left unchanged in the
                                        // database. Only a PLAT_DONE response for the new item is
                                        // sent back to the platform.
                                        if(info.getStatus() == ContentInfo.DOWN_DONE){
                                            EReaderLog.log(TAG, EReaderLog.LOG_INFO, "GUID:"+info.getProductGuid()+"had download already");
                                            // 发送响应请求
                                            System.out.println("the content had downloaded success.");
                                            // The response URL is built from the newly parsed
                                            // item, not from the stored record.
                                            String reponseUrl=ConfigInfo.getResUrl(cInfo, ContentInfo.PLAT_DONE);
                                            System.out.println("the responseUrl is "+reponseUrl);
                                            // The cast requires an http or https URL. Any other
                                            // scheme throws ClassCastException, which the outer
                                            // catch turns into a false result.
                                            HttpURLConnection conRespon = (HttpURLConnection) new URL(reponseUrl).openConnection();
                                            // getResponseCode is what actually sends the request.
                                            // Any status code is accepted and only printed. An
                                            // IOException here escapes to the outer catch and
                                            // stops all later items; the connection is released
                                            // first.
                                            try {
                                            int responnum = conRespon.getResponseCode();
                                            // The status code is only printed, so a failed
                                            // platform response does not change the database or
                                            // the return value.
                                            System.out.println("the responseCode of the updateDownloadTask is  "+ responnum);
                                            } finally {
                                            conRespon.disconnect();
                                            }
                                            
                                        }
                                        else if(info.getStatus() == ContentInfo.DOWN_ERROR_RES){
                                           //资源出错，删除旧记录并以最新的下载地址重新插入
                                            System.out.println("the resource is error.update it.");
                                            // Delete then insert replaces the whole record. The
                                            // fresh addresses and zeroed progress from this parse
                                            // take the place of the broken resource.
                                            mDB.deleteContentRecord(info.getProductGuid());
                                            mDB.insertContentRecord(cInfo);
                                        }
                                        else if(info.getProgress()==0&&((cInfo.getCoUrl()!=null&&!cInfo.getCoUrl().equals(info.getCoUrl()))||(cInfo.getRoUrl()!=null&&!cInfo.getRoUrl().equals(info.getRoUrl())))){
                                            //从未下载，更新下载地址
                                            System.out.println("courl or rourl update .update the datebase.");
                                            // This runs only when the stored record has progress 0
                                            // and a new non-null CoUrl or RoUrl differs from the
                                            // saved one. Example: saved CoUrl "a" and new CoUrl
                                            // "b" replace the record. A null new CoUrl with an
                                            // equal RoUrl leaves it alone. A record with any
                                            // progress is also never touched, so a partial
                                            // download is kept.
                                            mDB.deleteContentRecord(info.getProductGuid());
                                            mDB.insertContentRecord(cInfo);
                                        }
                                        
                                        
                                    }
                                }
                            }
                            // Logged once for each DownloadList, after all of its items have been
                            // handled.
                            log.log(TAG, "end parse");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached on a network, parse, download, cast or database failure. Items after the
            // failing one are not processed.
            ret = false;
            e.printStackTrace();
        }
        // False means the run stopped early. It does not mean the database is unchanged.
        return ret;

    }

}
