/*
 * Writes small .xlsx and .xls workbooks and Word files into a temporary directory and reads them
 * back through ExcelUtil and WordUtil. workbook builds the shared fixture. readRowsAndPictures
 * reads it by path, by stream and by sheet name through a row listener, then reads rows with
 * pictures into Goods, uploading embedded images through the local platform that localUpload sets
 * up. readWord covers a .docx, a binary .doc, a .txt path and an HTML page saved as .doc.
 */
package com.hn.poi;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.context.AnalysisContext;
import com.hn.upload.UploadPlatform;
import lombok.Data;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.hn.TestSupport.LOCAL_SAVE_PATH;
import static com.hn.TestSupport.localUpload;
import static org.junit.jupiter.api.Assertions.*;

class OfficeTest {

    @TempDir
    static File dir;

    @Data
    public static class Goods {
        @ExcelProperty(index = 0)
        private String name;
        /**
         * Column 1 holds text or a picture; where a picture is anchored on the row, readImg
         * replaces the text with the uploaded picture's path.
         */
        @ExcelProperty(index = 1)
        @ExcelImageData
        private String img;
    }

    /**
     * Collects column 0 of each row it receives; the expected a, b, c shows the header row is not
     * delivered.
     */
    static class Rows extends ExcelReadListener<Map<Integer, String>> {
        final List<String> names = new ArrayList<>();

        @Override
        public void invoke(Map<Integer, String> row, AnalysisContext context) {
            names.add(row.get(0));
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
        }
    }

    /** A workbook with a header row, rows "a", "b", "c", and a picture in column 1 of rows "a" and "c". */
    static File workbook(Workbook wb, String name, byte[] png) throws Exception {
        Sheet sheet = wb.createSheet("goods");
        // Rows are added contiguously from 0, so the physical row count is the next index, and
        // getLastRowNum then points at the row just created.
        for (String[] cells : new String[][]{{"名称", "图片"}, {"a", "x"}, {"b", "keep"}, {"c", "y"}}) {
            sheet.createRow(sheet.getPhysicalNumberOfRows()).createCell(0).setCellValue(cells[0]);
            sheet.getRow(sheet.getLastRowNum()).createCell(1).setCellValue(cells[1]);
        }
        int picture = wb.addPicture(png, Workbook.PICTURE_TYPE_PNG);
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        // Pictures are anchored at rows 1 and 3, rows a and c, each spanning exactly column 1.
        for (int row : new int[]{1, 3}) {
            ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
            anchor.setCol1(1);
            anchor.setRow1(row);
            anchor.setCol2(2);
            anchor.setRow2(row + 1);
            drawing.createPicture(anchor, picture);
        }
        // Only an XSSF drawing gets a text box, a non-picture shape that readImg must get past.
        if (drawing instanceof XSSFDrawing) {
            ((XSSFDrawing) drawing).createTextbox(new XSSFClientAnchor()).setText("注");
        }
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    @Test
    void readRowsAndPictures() throws Exception {
        localUpload();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        for (File file : new File[]{workbook(new XSSFWorkbook(), "goods.xlsx", png.toByteArray()), workbook(new HSSFWorkbook(), "goods.xls", png.toByteArray())}) {
            Rows byPath = new Rows(), byStream = new Rows(), byName = new Rows();
            // Sheet index 0 is the same sheet that is read by the name goods below.
            ExcelUtil.read(file.getPath(), byPath, 0);
            try (InputStream in = new FileInputStream(file)) {
                ExcelUtil.read(in, byStream);
            }
            ExcelUtil.read(file, byName, "goods");
            assertEquals(Arrays.asList("a", "b", "c"), byPath.names);
            assertEquals(byPath.names, byStream.names);
            assertEquals(byPath.names, byName.names);

            List<Goods> goods = ExcelUtil.readImg(file, Goods.class, UploadPlatform.LOCAL);
            // Row b has no picture and keeps its cell text.
            assertEquals("keep", goods.get(1).getImg(), file.getName());
            for (Goods row : Arrays.asList(goods.get(0), goods.get(2))) {
                // Pictures are saved as excelImg/<uuid>.jpg even though they are PNG, with their
                // bytes unchanged.
                assertTrue(row.getImg().matches("excelImg/[0-9a-f-]{36}\\.jpg"), row.getImg());
                assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(LOCAL_SAVE_PATH, row.getImg()).toPath()));
            }
        }
        // The same xlsx bytes under a .xlsm name must be rejected.
        File other = new File(dir, "goods.xlsm");
        Files.copy(new File(dir, "goods.xlsx").toPath(), other.toPath());
        assertThrows(ExcelException.class, () -> ExcelUtil.readImg(other, Goods.class, UploadPlatform.LOCAL));
        File plain = new File(dir, "plain.xls");
        // A two-sheet xls without any drawing, so reading must succeed with no pictures present.
        try (Workbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(plain)) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("名称");
            sheet.createRow(1).createCell(0).setCellValue("a");
            wb.createSheet();
            wb.write(out);
        }
        assertEquals("a", ExcelUtil.readImg(plain, Goods.class, UploadPlatform.LOCAL).get(0).getName());
        // Sheet index 1 is empty, so no rows come back.
        assertTrue(ExcelUtil.readImg(plain, Goods.class, 1, UploadPlatform.LOCAL).isEmpty());
    }

    @Test
    void readWord() throws Exception {
        File docx = new File(dir, "a.docx");
        try (XWPFDocument doc = new XWPFDocument(); FileOutputStream out = new FileOutputStream(docx)) {
            doc.createParagraph().createRun().setText("你好 docx");
            doc.write(out);
        }
        assertEquals("你好 docx", WordUtil.read(docx).trim());
        assertEquals("你好 doc", WordUtil.read(new File("src/test/resources/word/hello.doc")).trim());
        // A .txt path throws WordException.
        assertThrows(WordException.class, () -> WordUtil.read(new File(dir, "a.txt")));
        File html = new File(dir, "page.doc");
        // An HTML page encoded in GBK and named .doc is read as its visible text, with the tags
        // removed.
        Files.write(html.toPath(), "<html><body><p>网页 <b>保存</b></p></body></html>".getBytes(Charset.forName("GBK")));
        assertEquals("网页 保存", WordUtil.read(html));
    }
}
