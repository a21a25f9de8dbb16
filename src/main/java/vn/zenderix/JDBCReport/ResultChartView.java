/*
 * A result view that outputs chart definitions instead of rows: writeArrayInfo writes each chart's
 * info in order. The builder adds one chart per loaded element, and build merges their columns
 * through ReportChartFactory. The view has no formats or sort param and no page limit, and is
 * never a download. All instances share one writer descriptor created once when the class loads.
 */
package vn.zenderix.JDBCReport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.JDBCReport.Charts.ReportChart;
import vn.zenderix.JDBCReport.Charts.ReportChartFactory;

public class ResultChartView extends ResultView { 
    
    /**
     * If creating the descriptor throws, the stack trace is printed and this stays null, so
     * getDescriptor returns null.
     */
    static final ESIWriterDescriptor    chartDesc;
    static {
        ESIWriterDescriptor desc = null;
        try {
            desc = ReportChartFactory.newWriterDesc();
            setupResultWrite(desc, false);
        } catch (ESIException e) { e.printStackTrace(); }
        chartDesc = desc;
    }
    
    private final ReportChart[]     charts;
    private final ResultColumn[]    columns;
    
    private ResultChartView(ReportChart[] charts, ResultColumn[] columns) {
        this.charts = charts;
        this.columns = columns;
    }

    public static class ResultChartViewBuilder extends ResultViewBuilder {
        List<ReportChart>   chartList = new ArrayList<ReportChart>();
        
        public ResultChartViewBuilder(String dn, String fileExt) throws ReportException {
            // A null fileExt defaults to ".chart".
            super(dn, fileExt != null ? fileExt : ".chart");
        }
        
        @Override
        public void load(File baseDir, Element elm) throws ReportException {
            super.load(baseDir, elm);
            try {
                chartList.add(ReportChartFactory.newChart(elm));
            } catch(ReportException e) {
                // chartList.size() is read before the add, so it is the zero-based position of the
                // failing chart. For example, the third chart reports position 2.
                throw new ReportException("Chart position "+ chartList.size() +" of '"+ dn +"' exception: "+ e.getMessage());
            }
        }
        
        @Override
        public ResultView build() {
            return new ResultChartView(chartList.toArray(new ReportChart[chartList.size()]), ReportChartFactory.mergeColumnOutput(chartList));
        }
    }

    @Override
    public void writeArrayInfo(ESIWriter xmlWriter) throws ESIException {
        for (ReportChart c: charts)
            c.writeInfo(xmlWriter);
    }

    @Override
    public ESIWriterDescriptor getDescriptor() { return chartDesc; }
    @Override
    public boolean isInfoOut() { return true; }
    @Override
    public boolean isDownload() { return false; }
    /**
     * Returns 0 here.
     */
    @Override
    public int getPageLimit() { return 0; }
    @Override
    public ResultColumn[] getColumns() { return columns; }
    @Override
    public ResultColumnFormat[] getFormats() { return null; }
    @Override
    public String getSortParam() { return null; }
    @Override
    public String getFileExt() {
        return ".chart";
    }
    @Override
    String getViewName() { return "chart"; }
}
