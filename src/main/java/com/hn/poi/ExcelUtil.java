package com.hn.poi;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.hn.upload.FileUploadUtil;
import com.hn.upload.UploadPlatform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.spreadsheetDrawing.CTMarker;

public class ExcelUtil {

    private static final Log log = LogFactory.get();

    /**
     * 读取Excel文件
     * @param path 文件物理路径
     * @param readListener 自定义监听器
     */
    public static void read(String path, ExcelReadListener readListener) {
        EasyExcel.read(path, readListener).sheet().doRead();
    }

    /**
     * 读取Excel文件
     * @param is 文件流
     * @param readListener 自定义监听器
     */
    public static void read(InputStream is, ExcelReadListener readListener) {
        EasyExcel.read(is, readListener).sheet().doRead();
    }

    /**
     * 读取Excel文件
     * @param file 文件对象
     * @param readListener 自定义监听器
     */
    public static void read(File file, ExcelReadListener readListener) {
        EasyExcel.read(file, readListener).sheet().doRead();
    }

    /**
     * 读取Excel文件
     * @param path 文件物理路径
     * @param readListener 自定义监听器
     * @param sheetNo sheet位置 从0开始
     */
    public static void read(String path, ExcelReadListener readListener, Integer sheetNo) {
        EasyExcel.read(path, readListener).sheet(sheetNo).doRead();
    }

    /**
     * 读取Excel文件
     * @param is 文件流
     * @param readListener 自定义监听器
     * @param sheetNo sheet位置 从0开始
     */
    public static void read(InputStream is, ExcelReadListener readListener, Integer sheetNo) {
        EasyExcel.read(is, readListener).sheet(sheetNo).doRead();

    }

    /**
     * 读取Excel文件
     * @param file 文件对象
     * @param readListener 自定义监听器
     * @param sheetNo sheet位置 从0开始
     */
    public static void read(File file, ExcelReadListener readListener, Integer sheetNo) {
        EasyExcel.read(file, readListener).sheet(sheetNo).doRead();
    }

    /**
     * 读取Excel文件
     * @param path 文件物理路径
     * @param readListener 自定义监听器
     * @param sheetName sheet名称
     */
    public static void read(String path, ExcelReadListener readListener, String sheetName) {
        EasyExcel.read(path, readListener).sheet(sheetName).doRead();
    }

    /**
     * 读取Excel文件
     * @param is 文件流
     * @param readListener 自定义监听器
     * @param sheetName sheet名称
     */
    public static void read(InputStream is, ExcelReadListener readListener, String sheetName) {
        EasyExcel.read(is, readListener).sheet(sheetName).doRead();
    }

    /**
     * 读取Excel文件
     * @param file 文件对象
     * @param readListener 自定义监听器
     * @param sheetName sheet名称
     */
    public static void read(File file, ExcelReadListener readListener, String sheetName) {
        EasyExcel.read(file, readListener).sheet(sheetName).doRead();
    }

    /**
     * 读取Excel文件中的图片 文件中第一个工作簿
     *
     * @param file          文件
     * @param clazz         读取数据的实体
     * @param <T>           读取数据的泛型
     * @param uploadPlatform 图片上传平台
     * @return 读取到的数据
     */
    public static <T> List<T> readImg(File file, Class<T> clazz, UploadPlatform uploadPlatform) {
        return readImg(file, clazz, 0, uploadPlatform, "excelImg");
    }

    /**
     * 读取Excel文件中的图片
     *
     * @param file          文件
     * @param clazz         读取数据的实体
     * @param sheetNo       工作簿位置
     * @param <T>           读取数据的泛型
     * @param uploadPlatform 图片上传平台
     * @return 读取到的数据
     */
    public static <T> List<T> readImg(File file, Class<T> clazz, Integer sheetNo, UploadPlatform uploadPlatform){
        return readImg(file, clazz, sheetNo, uploadPlatform, "excelImg");
    }

    /**
     * 读取Excel文件中的图片
     *
     * @param file          文件
     * @param clazz         读取数据的实体
     * @param sheetNo       工作簿位置
     * @param <T>           读取数据的泛型
     * @param uploadPlatform 图片上传平台
     * @param imgDir        图片存放的路径
     * @return 读取到的数据
     */
    public static <T> List<T> readImg (File file, Class<T> clazz, Integer sheetNo, UploadPlatform uploadPlatform, String imgDir){

        // Row values come from EasyExcel, while pictures need a separate POI workbook of the same
        // file; list index i is matched to sheet row i+1, which assumes exactly one header row at
        // row 0.
        List<T> list = EasyExcel
                .read(file)
                .head(clazz)
                .sheet(sheetNo)
                .doReadSync();


        Workbook workbook = null;
        try {
            workbook = createWorkbook(file);
        } catch (IOException e) {
            throw new ExcelException("createWorkbook fail");
        }

        // sheetNo must point at the same sheet EasyExcel read, otherwise picture keys refer to
        // different rows.
        Sheet sheet = workbook.getSheetAt(sheetNo);
        //获取图片信息
        Map<String, PictureData> imageInfoMap = getExcelPictures(sheet);

        // Only fields declared directly on clazz are scanned; inherited image fields are ignored.
        Field[] declaredFields = clazz.getDeclaredFields();

        for (int i = 0; i < list.size(); i++) {
            T data = list.get(i);

            for (Field declaredField : declaredFields) {

                ExcelProperty excelProperty = declaredField.getAnnotation(ExcelProperty.class);
                if (excelProperty != null) {
                    // The column used for the picture key is the annotation index, so image fields
                    // need an explicit index equal to their zero-based column.
                    int index = excelProperty.index();

                    //如果有此注解说明是图片列
                    if (declaredField.isAnnotationPresent(ExcelImageData.class)) {
                        // Example: the third data row (i=2) with index 4 looks up key "3-4", the
                        // same row-col form built in getExcelPictures.
                        String indexKey = (i+1)+"-"+index;
                        declaredField.setAccessible(true);
                        //获取图片信息
                        PictureData pictureData = imageInfoMap.get(indexKey);
                        // 该单元格没有图片时跳过
                        if (pictureData == null) {
                            continue;
                        }
                        InputStream inputStream = new ByteArrayInputStream(pictureData.getData());

                        // Every upload gets a random UUID name with a .jpg suffix, whatever the
                        // picture format; with imgDir "excelImg" the name looks like
                        // excelImg/<uuid>.jpg.
                        String fileName = UUID.fastUUID()+".jpg";
                        if (StrUtil.isNotBlank(imgDir)) {
                            fileName = imgDir + "/" + fileName;
                        }

                        //上传图片
                        FileUploadUtil.uploadFile(uploadPlatform, inputStream, fileName);

                        //设置图片路径
                        try {
                            // The field receives the upload name, not the picture, so it must
                            // accept a String.
                            declaredField.set(data, fileName);
                            //将该单元格信息删除，下一次就不用检查了。
                            imageInfoMap.remove(indexKey);
                        } catch (IllegalAccessException e) {
                            // On failure the row keeps its old value and the upload is not undone.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        IoUtil.close(workbook);

        for (T data : list) {
            log.info("读取到数据:{}", JSONUtil.toJsonStr(data));
        }

        return list;
    }

    /**
     * Chooses the POI model from the extension, ignoring case: .xls for HSSF, .xlsx for XSSF; any
     * other name closes the stream it opened and throws ExcelException.
     */
    private static Workbook createWorkbook(File file) throws IOException {
        String fileName = file.getName();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // A missing file is reported as ExcelException instead of the checked exception.
            throw new ExcelException("找不到excel文件");
        }

        if (fileName.toLowerCase().endsWith(".xls")) {
            return new HSSFWorkbook(fileInputStream);
        } else if (fileName.toLowerCase().endsWith(".xlsx")) {
            return new XSSFWorkbook(fileInputStream);
        }
        fileInputStream.close();
        throw new ExcelException("不支持的Excel类型");
    }

    /**
     * 获取excel内的图片
     * @param sheet 工作簿
     * @return 行号-列号与图片内容的映射
     */
    public static Map<String, PictureData> getExcelPictures(Sheet sheet) {
        // Keys are zero-based "row-col" of each picture's top-left cell; a sheet that is neither
        // HSSF nor XSSF yields an empty map. The capacity is only a sizing hint (an empty sheet's
        // last row is -1).
        Map<String, PictureData> map = new HashMap<>(Math.max(sheet.getLastRowNum(), 0));

        if (sheet instanceof HSSFSheet) {
            HSSFSheet hssfSheet = (HSSFSheet) sheet;
            // A sheet without any drawing has no patriarch, so no pictures.
            if (hssfSheet.getDrawingPatriarch() == null) {
                return map;
            }
            List<HSSFShape> hssfShapes = hssfSheet.getDrawingPatriarch().getChildren();
            for (HSSFShape shape : hssfShapes) {
                if (!(shape instanceof HSSFPicture)) {
                    continue;
                }
                HSSFPicture picture = (HSSFPicture) shape;
                HSSFClientAnchor cAnchor = (HSSFClientAnchor) picture.getAnchor();
                HSSFPictureData pictureData = picture.getPictureData();
                //获取图片信息行号-列号和图片内容
                String key = cAnchor.getRow1() + "-" + cAnchor.getCol1();
                // When two pictures share a top-left cell, the later one replaces the earlier.
                map.put(key, pictureData);
            }
        } else if (sheet instanceof XSSFSheet) {
            XSSFSheet xssfSheet = (XSSFSheet) sheet;
            // XSSF pictures live in drawing parts related to the sheet, so every related drawing
            // is scanned.
            List<POIXMLDocumentPart> relations = xssfSheet.getRelations();
            for (POIXMLDocumentPart part : relations) {
                if (!(part instanceof XSSFDrawing)) {
                    continue;
                }
                XSSFDrawing drawing = (XSSFDrawing) part;
                List<XSSFShape> shapes = drawing.getShapes();
                for (XSSFShape shape : shapes) {
                    // Text boxes, shapes and connectors are not pictures.
                    if (!(shape instanceof XSSFPicture)) {
                        continue;
                    }
                    XSSFPicture picture = (XSSFPicture) shape;
                    // Only the from marker is used, so the key is the cell holding the picture's
                    // top-left corner.
                    XSSFClientAnchor anchor = picture.getPreferredSize();
                    CTMarker marker = anchor.getFrom();

                    String key = marker.getRow() + "-" + marker.getCol();
                    map.put(key, picture.getPictureData());
                }
            }
        }
        return map;
    }
}
