// Android build step (gmavenplus, generate-sources): puts each AAR's classes.jar on the class path,
// compiles the app's and the AARs' resources with Debian's aapt, adds the R classes of the AARs and
// tells Robolectric where the resource table and manifest are.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def resDirs = [new File(base, 'src/main/res')]
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && (it.name == 'classes.jar' || it.name == 'AndroidManifest.xml' || it.name.startsWith('res/')) }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
                // aapt 1 knows no <id name=…/> in values
                if (e.name ==~ /res\/values[^\/]*\/.*\.xml/) {
                    out.text = out.getText('UTF-8').replaceAll(/<id name=/, '<item type="id" name=').replace('</id>', '</item>')
                }
            }
        }
        def jar = new File(dir, 'classes.jar')
        if (!jar.exists()) new java.util.jar.JarOutputStream(new FileOutputStream(jar)).close()
    }
    def handler = new DefaultArtifactHandler('jar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    a.file = new File(dir, 'classes.jar')
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', project.properties['android.framework'], '-F', apk.path, '-J', gen.path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def log = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + log)

// R classes that src/main/java holds by hand stay as they are
['com/dalretix/app/R.java', 'androidx/recyclerview/R.java'].each { new File(gen, it).delete() }
project.addCompileSourceRoot(gen.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\n"
