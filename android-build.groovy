// Runs inside gmavenplus-plugin (phase generate-sources, after dependency resolution).
// 1. unpacks every resolved AAR (any scope) to target/aar/<g>/<a>-<v>/
// 2. re-points each AAR artifact at its classes.jar (+ adds libs/*.jar) so that kotlinc, javac
//    and surefire see the classes through the normal ${project.*ClasspathElements}
// 3. runs Debian's aapt over src/main/res + every AAR's res -> R.java (app + --extra-packages)
//    and a binary resources apk
// 4. writes com/android/tools/test_config.properties for Robolectric's binary resource mode
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def appPackage = project.properties['android.package']
def frameworkRes = project.properties['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aapt = project.properties['android.aapt'] ?: 'aapt'

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry $e.name")
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                zf.getInputStream(e).withCloseable { is -> out.withOutputStream { os -> os << is } }
            }
        }
    }
}

// aapt (v1) does not accept some aapt2-era syntax found in newer AARs; rewrite it in the unpacked copy
def sanitizeForAapt1 = { File res ->
    res.listFiles()?.findAll { it.directory && it.name.startsWith('values') }?.each { vd ->
        vd.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            def t = f.getText('UTF-8'), o = t
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')        // <id name=..> -> <item type="id">
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')  // no format on android: attrs
            t = t.replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
            if (t != o) f.setText(t, 'UTF-8')
        }
    }
    // aapt2 allows forward @id/ references inside a layout; aapt (v1) needs @+id/
    res.listFiles()?.findAll { it.directory && !it.name.startsWith('values') }?.each { d ->
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            def t = f.getText('UTF-8'), o = t
            t = t.replace('"@id/', '"@+id/')
            if (t != o) f.setText(t, 'UTF-8')
        }
    }
}

def libResDirs = []      // in dependency order (Maven's resolution order: direct first)
def libPackages = new LinkedHashSet()
def extraArtifacts = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
    def marker = new File(dir, '.unpacked')
    if (!marker.exists() || marker.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        if (!new File(dir, 'classes.jar').exists()) {   // resource-only AAR: give it an empty jar
            new java.util.jar.JarOutputStream(new FileOutputStream(new File(dir, 'classes.jar'))).close()
        }
        sanitizeForAapt1(new File(dir, 'res'))
        marker.text = a.file.path
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { lj ->
        def x = new DefaultArtifact(a.groupId, a.artifactId, a.versionRange, a.scope, 'jar',
                'aarlib-' + lj.name.replace('.jar', ''), jarHandler)
        x.file = lj
        extraArtifacts << x
    }
    def res = new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    boolean hasRes = (res.isDirectory() && res.list().length > 0) || (rtxt.exists() && rtxt.length() > 0)
    if (res.isDirectory() && res.list().length > 0 && a.scope in ['compile', 'runtime']) libResDirs << res
    if (hasRes && a.scope in ['compile', 'runtime']) {
        def m = (new File(dir, 'AndroidManifest.xml').text =~ /package\s*=\s*"([^"]+)"/)
        if (m.find() && m.group(1) != appPackage) libPackages << m.group(1)
    }
}
if (extraArtifacts) {
    def all = new LinkedHashSet(project.artifacts); all.addAll(extraArtifacts)
    project.resolvedArtifacts = all   // getArtifacts() re-filters this set
}

// ---- aapt ------------------------------------------------------------------------------
def genR = new File(target, 'generated-sources/r')
def apk = new File(target, "${project.artifactId}-resources.ap_")
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def assets = new File(base, 'src/main/assets')
genR.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-J', genR.path, '-F', apk.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
libResDirs.each { cmd += ['-S', it.path] }
if (assets.isDirectory()) cmd += ['-A', assets.path]
if (libPackages) cmd += ['--extra-packages', libPackages.join(':')]
new File(target, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
log.info("aapt: ${libResDirs.size()} library res dirs, ${libPackages.size()} extra R packages")
def p = new ProcessBuilder(cmd as String[]).redirectErrorStream(true).start()
def out = p.inputStream.text
if (p.waitFor() != 0) { log.error(out); throw new IllegalStateException('aapt failed (see above)') }
if (out.trim()) log.debug(out)

if (!project.compileSourceRoots.contains(genR.path)) project.addCompileSourceRoot(genR.path)
['src/main/kotlin', 'stubs/app'].each { d -> def f = new File(base, d); if (f.isDirectory() && !project.compileSourceRoots.contains(f.path)) project.addCompileSourceRoot(f.path) }
['src/test/kotlin', 'stubs/catalog', 'examples/launcher'].each { d -> def f = new File(base, d); if (f.isDirectory() && !project.testCompileSourceRoots.contains(f.path)) project.addTestCompileSourceRoot(f.path) }

// ---- Robolectric build-system config (binary resources mode) ---------------------------
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = [
    android_merged_manifest: manifest.absolutePath,
    android_resource_apk   : apk.absolutePath,
    android_merged_assets  : new File(target, 'merged-assets').absolutePath,
    android_custom_package : appPackage,
]
new File(target, 'merged-assets').mkdirs()
cfg.text = props.collect { k, v -> "$k=$v" }.join('\n') + '\n'
