// Merges library AndroidManifest.xml files into the app's, as the Android Gradle plugin does.
// Usage: java -cp <manifest-merger + deps> MergeManifest.java out.xml app.xml lib1.xml lib2.xml ...
import com.android.manifmerger.ManifestMerger2;
import com.android.manifmerger.MergingReport;
import com.android.utils.StdLogger;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class MergeManifest {
  public static void main(String[] a) throws Exception {
    String app = Files.readString(Path.of(a[1]));
    String pkg = app.replaceAll("(?s).*?package=\"([^\"]+)\".*", "$1");
    ManifestMerger2.Invoker m = ManifestMerger2.newMerger(new File(a[1]), new StdLogger(StdLogger.Level.WARNING),
        ManifestMerger2.MergeType.APPLICATION).setPlaceHolderValue("applicationId", pkg);
    for (int i = 2; i < a.length; i++) m.addLibraryManifest(new File(a[i]));
    MergingReport r = m.merge();
    r.getLoggingRecords().forEach(rec -> { if (rec.getSeverity() != MergingReport.Record.Severity.INFO) System.err.println(rec); });
    if (r.getResult().isError()) System.exit(1);
    Files.writeString(Path.of(a[0]), r.getMergedDocument(MergingReport.MergedManifestKind.MERGED));
  }
}
