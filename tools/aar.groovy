// Android build step for plain Maven, run by gmavenplus at `initialize`:
//  1. resolves the AARs named in the pom's android.aars property with their transitive
//     dependencies (highest version of each module wins; each androidx group, the coroutines
//     and the kotlin-stdlib families are lifted to their highest version, as Gradle's module
//     constraints would do);
//  2. unpacks them and puts classes.jar and libs/*.jar on the project's class path;
//  3. merges the libraries' <application> entries into the app's manifest;
//  4. compiles and links every resource folder with Debian's aapt2 and compiles the R classes;
//  5. writes Robolectric's test_config.properties.
import javax.tools.ToolProvider
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.handler.ArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def repoSystem = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def work = new File(project.build.directory, 'android')
work.mkdirs()
def appPackage = 'com.zensarix.vault'

// ---- 1. resolution ----
def plainVersion = { String v ->
    v = v.trim()
    if (v.startsWith('[') || v.startsWith('(')) v = v.substring(1, v.length() - 1).split(',')[0].trim()
    v
}
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }
def familyOf = { String ga ->
    def (g, a) = ga.split(':')
    if (g.startsWith('androidx.')) return g
    if (g == 'org.jetbrains.kotlinx' && a.startsWith('kotlinx-coroutines')) return 'coroutines'
    if (g == 'org.jetbrains.kotlin' && a.startsWith('kotlin-stdlib')) return 'stdlib'
    null
}
def descriptors = [:]
def depsOf = { String ga, String v ->
    def key = "$ga:$v"
    if (!descriptors.containsKey(key)) {
        def (g, a) = ga.split(':')
        try {
            // Throws for a version that doesn't exist.
            repoSystem.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
            def res = repoSystem.readArtifactDescriptor(rs,
                new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
            descriptors[key] = res.dependencies
                .findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }
                .collect { ["${it.artifact.groupId}:${it.artifact.artifactId}".toString(), plainVersion(it.artifact.version)] }
        } catch (Exception e) {
            descriptors[key] = null
        }
    }
    descriptors[key]
}
def roots = project.properties['android.aars'].split(',')*.trim().findAll { it }.collect {
    def p = it.split(':')
    ["${p[0]}:${p[1]}".toString(), p[2]]
}
def best = [:]
def reachable = [] as Set
boolean changed = true
while (changed) {
    changed = false
    reachable = [] as Set
    def queue = new ArrayDeque(roots)
    while (!queue.isEmpty()) {
        def (ga, v) = queue.poll()
        if (best[ga] == null || newer(v, best[ga])) { best[ga] = v; changed = true }
        if (!reachable.add(ga)) continue
        depsOf(ga, best[ga])?.each { queue << it }
    }
    def families = reachable.groupBy { familyOf(it) }.findAll { it.key != null }
    families.each { fam, members ->
        def top = members.collect { best[it] }.max { new ComparableVersion(it) }
        members.each { ga ->
            if (newer(top, best[ga]) && depsOf(ga, top) != null) { best[ga] = top; changed = true }
        }
    }
}

// Modules the pom already declares keep the pom's version.
def declared = project.artifacts.findAll { it.artifactHandler.addedToClasspath }
    .collect { "${it.groupId}:${it.artifactId}".toString() } as Set
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def extra = []
def addJar = { String ga, String v, String classifier, File f ->
    def (g, a) = ga.split(':')
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, 'compile', 'jar', classifier, jarHandler)
    art.file = f
    art.resolved = true
    extra << art
}
def resolveFile = { String ga, String v ->
    def (g, a) = ga.split(':')
    def exts = g.startsWith('androidx.') ? ['aar', 'jar'] : ['jar', 'aar']
    for (ext in exts) {
        try {
            return repoSystem.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
        } catch (Exception ignored) { }
    }
    null // a POM-only module
}

// ---- 2. unpack ----
def libs = [] // [package, dir] of each AAR, in resolution order
reachable.findAll { !(it in declared) }.sort().each { ga ->
    def v = best[ga]
    def f = resolveFile(ga, v)
    if (f == null) return
    if (f.name.endsWith('.jar')) { addJar(ga, v, null, f); return }
    def dir = new File(work, "aars/${ga.replace(':', '_')}-$v")
    if (!new File(dir, '.done').exists()) {
        new java.util.zip.ZipFile(f).withCloseable { zip ->
            zip.entries().each { e ->
                def out = new File(dir, e.name)
                if (e.directory) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << zip.getInputStream(e) }
            }
        }
        new File(dir, '.done').text = ''
    }
    if (new File(dir, 'classes.jar').exists()) addJar(ga, v, null, new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each {
        addJar(ga, v, it.name - '.jar', it)
    }
    libs << dir
}

// ---- 3. manifest ----
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def ANDROID = 'http://schemas.android.com/apk/res/android'
def TOOLS = 'http://schemas.android.com/tools'
def appManifest = dbf.newDocumentBuilder().parse(new File(project.basedir, 'src/main/AndroidManifest.xml'))
def application = appManifest.getElementsByTagName('application').item(0)
def keyOf = { el -> el.nodeName + '|' + el.getAttributeNS(ANDROID, 'name') }
def elements = { node -> (0..<node.childNodes.length).collect { node.childNodes.item(it) }.findAll { it.nodeType == 1 } }
def cleanUp
cleanUp = { el ->
    (0..<el.attributes.length).collect { el.attributes.item(it) }
        .findAll { it.namespaceURI == TOOLS }.each { el.removeAttributeNode(it) }
    (0..<el.attributes.length).each {
        def at = el.attributes.item(it)
        at.value = at.value.replace('${applicationId}', appPackage)
    }
    elements(el).each { cleanUp(it) }
}
def known = elements(application).collectEntries { [(keyOf(it)): it] }
def libPackages = []
libs.each { dir ->
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!mf.exists()) return
    def doc = dbf.newDocumentBuilder().parse(mf)
    def pkg = doc.documentElement.getAttribute('package')
    def rtxt = new File(dir, 'R.txt')
    if (pkg && rtxt.exists() && rtxt.length() > 0) libPackages << pkg
    def libApp = doc.getElementsByTagName('application').item(0)
    if (libApp == null) return
    elements(libApp).each { child ->
        def imported = appManifest.importNode(child, true)
        cleanUp(imported)
        def same = known[keyOf(imported)]
        if (same == null) {
            application.appendChild(imported)
            known[keyOf(imported)] = imported
        } else {
            // The same component from several libraries (androidx.startup's provider): merge its entries.
            def inside = elements(same).collect { keyOf(it) } as Set
            elements(imported).each { if (!(keyOf(it) in inside)) same.appendChild(it) }
        }
    }
}
def mergedManifest = new File(work, 'AndroidManifest.xml')
TransformerFactory.newInstance().newTransformer().transform(new DOMSource(appManifest), new StreamResult(mergedManifest))

// ---- 4. resources ----
def run = { List cmd ->
    cmd = cmd*.toString()
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0..1].join(' ')} failed:\n$out")
}
def flat = new File(work, 'flat')
flat.mkdirs()
def overlays = []
libs.each { dir ->
    def res = new File(dir, 'res')
    if (!res.isDirectory() || !res.list()) return
    def zip = new File(flat, dir.name + '.zip')
    if (!zip.exists()) run(['aapt2', 'compile', '--dir', res.path, '-o', zip.path])
    overlays << zip.path
}
def appZip = new File(flat, 'app.zip')
run(['aapt2', 'compile', '--dir', new File(project.basedir, 'src/main/res').path, '-o', appZip.path])
overlays << appZip.path

// framework-res.apk is API 29; androidx.core needs android:attr/lStar (API 31): a tiny package defines it.
def lstar = new File(work, 'lstar.apk')
if (!lstar.exists()) {
    def src = new File(work, 'lstar')
    new File(src, 'res/values').mkdirs()
    new File(src, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(src, 'res/values/lstar.xml').text = '''<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
'''
    run(['aapt', 'package', '-f', '-x', '-M', "$src/AndroidManifest.xml", '-S', "$src/res", '-F', lstar.path])
}
def gen = new File(work, 'gen')
gen.deleteDir()
gen.mkdirs()
def apk = new File(work, 'resources.apk')
def link = ['aapt2', 'link', '-o', apk.path, '-I', project.properties['android.framework'], '-I', lstar.path,
            '--manifest', mergedManifest.path, '--java', gen.path, '--auto-add-overlay']
if (libPackages) link += ['--extra-packages', libPackages.unique().join(':')]
overlays.each { link += ['-R', it] }
def assets = new File(project.basedir, 'src/main/assets')
if (assets.isDirectory()) link += ['-A', assets.path]
run(link)

def rClasses = new File(work, 'r-classes')
def rSources = []
gen.eachFileRecurse { if (it.name == 'R.java') rSources << it }
def stamp = new File(work, 'r.stamp')
def digest = rSources.sort().collect { it.path + ':' + it.text.hashCode() }.join('\n')
if (!stamp.exists() || stamp.text != digest) {
    rClasses.deleteDir()
    rClasses.mkdirs()
    def javac = ToolProvider.systemJavaCompiler
    if (javac.run(null, null, null, (['-nowarn', '-d', rClasses.path] + rSources*.path) as String[]) != 0) {
        throw new IllegalStateException('R classes failed to compile')
    }
    stamp.text = digest
}
addJar(appPackage + ':r-classes', '1.0', null, rClasses)

def all = new LinkedHashSet(project.artifacts)
all.addAll(extra)
project.resolvedArtifacts = all

// ---- 5. Robolectric ----
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${mergedManifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=$appPackage
"""
log.info("Android: ${extra.size()} class path entries from ${reachable.size()} modules, ${overlays.size()} resource sets")
