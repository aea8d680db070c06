// Android part of the Maven build, run by gmavenplus in generate-sources:
// 1. resolves the whole tree of every AAR the pom names (highest version of each group:artifact wins, as
//    Gradle does, and the dependencyConstraints of each library's Gradle module metadata apply), unpacks the
//    AARs under target/aars and puts their classes on the compile and test class paths;
// 2. links the AARs' resources and src/main/res with aapt2, pinning the ids of the hand-written R classes,
//    and fails where one comes out different;
// 3. writes an R class per library package with the linked ids, and Robolectric's test_config.properties.
// First of all it mirrors src/main/java, less the folders and files of the pom's build.excluded, into target/build-src
// (links to the files) and compiles that in its place.
import groovy.json.JsonSlurper
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest

import java.nio.file.Files
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def javaRoot = new File(base, 'src/main/java')
def excluded = project.properties['build.excluded'].split(',')*.trim().findAll { it }
def view = new File(target, 'build-src')
if (view.exists()) new ProcessBuilder('rm', '-rf', view.path).inheritIO().start().waitFor()
javaRoot.eachFileRecurse { f ->
    def rel = javaRoot.toPath().relativize(f.toPath()).toString()
    if (f.isDirectory() || excluded.any { rel == it || rel.startsWith(it + '/') }) return
    def link = new File(view, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath().toAbsolutePath())
}
project.compileSourceRoots.remove(javaRoot.path)
project.addCompileSourceRoot(view.path)

def system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.setDependencyGraphTransformer(null)
def repos = project.remoteProjectRepositories
def newer = { String a, String b -> new ComparableVersion(a) > new ComparableVersion(b) }

def resolveFile = { String g, String a, String ext, String v ->
    try {
        system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact(g, a, '', ext, v), repos, null)).artifact.file
    } catch (Exception ignored) {
        null
    }
}

// --- 1. The AAR trees -----------------------------------------------------------------------------------
def jarsInProject = project.artifacts.findAll { it.type != 'aar' }.collect { "${it.groupId}:${it.artifactId}".toString() } as Set
jarsInProject << 'org.robolectric:android-all'
Map<String, String> pins = [:]
Map<String, String> scopes = [:]
project.artifacts.findAll { it.type == 'aar' }.each {
    def ga = "${it.groupId}:${it.artifactId}".toString()
    pins[ga] = it.baseVersion
    scopes[ga] = it.scope == 'test' ? 'test' : 'compile'
}
def roots = new LinkedHashMap(pins)
def rootScopes = new LinkedHashMap(scopes)

boolean changed = true
while (changed) {
    changed = false
    Map<String, String> found = [:]
    Map<String, String> foundScope = [:]
    pins.each { ga, v ->
        def (g, a) = ga.split(':')
        def request = new CollectRequest(new Dependency(new AetherArtifact(g, a, '', 'pom', v), 'compile'), repos)
        def rootScope = scopes[ga] ?: 'compile'
        def seen = Collections.newSetFromMap(new IdentityHashMap())
        def walk
        walk = { node ->
            if (!seen.add(node)) return
            def art = node.artifact
            def key = "${art.groupId}:${art.artifactId}".toString()
            if (!jarsInProject.contains(key)) {
                if (!found[key] || newer(art.baseVersion, found[key])) found[key] = art.baseVersion
                if (foundScope[key] != 'compile') foundScope[key] = rootScope
            }
            node.children.each { walk(it) }
        }
        walk(system.collectDependencies(repoSession, request).root)
    }
    // Gradle module metadata: a library's dependencyConstraints lift the versions of its relatives.
    found.keySet().toList().each { ga ->
        def (g, a) = ga.split(':')
        def module = resolveFile(g, a, 'module', found[ga])
        if (module == null) return
        new JsonSlurper().parse(module).variants?.each { variant ->
            variant.dependencyConstraints?.each { c ->
                def key = "${c.group}:${c.module}".toString()
                def v = c.version?.strictly ?: c.version?.requires
                if (v && found.containsKey(key) && newer(v, found[key])) found[key] = v
            }
        }
    }
    found.each { ga, v ->
        if (pins[ga] != v) { pins[ga] = v; changed = true }
        if (scopes[ga] != foundScope[ga] && scopes[ga] != 'compile') { scopes[ga] = foundScope[ga]; changed = true }
    }
}
// A Kotlin multiplatform anchor beside its -android or -jvm variant only repeats it.
def known = pins.keySet() + jarsInProject
pins.keySet().removeAll(pins.keySet().findAll { ga -> known.contains(ga + '-android') || known.contains(ga + '-jvm') })

def aarRoot = new File(target, 'aars')
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def artifacts = new LinkedHashSet(project.artifacts.findAll { it.type != 'aar' })
def libraries = []   // [dir, package] of each unpacked AAR
pins.each { ga, v ->
    def (g, a) = ga.split(':')
    def scope = scopes[ga] ?: 'compile'
    def aar = resolveFile(g, a, 'aar', v)
    def jars = []
    if (aar != null) {
        def dir = new File(aarRoot, "${g}-${a}-${v}")
        if (!dir.isDirectory()) {
            def zip = new ZipFile(aar)
            zip.entries().each { e ->
                if (e.directory) return
                def n = e.name
                if (n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml' || n.startsWith('res/') || (n.startsWith('libs/') && n.endsWith('.jar'))) {
                    def out = new File(dir, n)
                    out.parentFile.mkdirs()
                    zip.getInputStream(e).withStream { out.bytes = it.bytes }
                }
            }
            zip.close()
        }
        new File(dir, 'classes.jar').with { if (it.isFile()) jars << it }
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { jars << it }
        def manifest = new File(dir, 'AndroidManifest.xml')
        def pkg = manifest.isFile() ? (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
        libraries << [dir: dir, pkg: pkg]
    } else {
        def jar = resolveFile(g, a, 'jar', v)
        if (jar != null) jars << jar
        else log.info("No aar or jar for ${ga}:${v} (a metadata-only module)")
    }
    jars.eachWithIndex { File jar, int i ->
        def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, 'jar', i == 0 ? null : "lib${i}", handler)
        art.file = jar
        artifacts << art
    }
}
project.setResolvedArtifacts(artifacts)

// --- 2. Resources ---------------------------------------------------------------------------------------
def androidDir = new File(target, 'android')
androidDir.mkdirs()
def aapt2 = ['/usr/lib/android-sdk/build-tools/debian/aapt2', '/usr/bin/aapt2'].find { new File(it).canExecute() }
if (aapt2 == null) throw new IllegalStateException('aapt2 not found: install Debian\'s package aapt')
def run = { List<String> cmd ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("${cmd[0..1].join(' ')} failed:\n${out}")
}
def linkJarCoords = project.properties['android.link.jar'].split(':')
def linkJar = resolveFile(linkJarCoords[0], linkJarCoords[1], 'jar', linkJarCoords[2])

def flats = []
libraries.each { lib ->
    def res = new File(lib.dir, 'res')
    if (!res.isDirectory() || !res.listFiles()) return
    def flata = new File(lib.dir, 'res.flata')
    if (!flata.isFile()) run([aapt2, 'compile', '--dir', res.path, '-o', flata.path])
    flats << flata
}
def appFlata = new File(androidDir, 'app.flata')
appFlata.delete()
run([aapt2, 'compile', '--dir', new File(base, 'src/main/res').path, '-o', appFlata.path])

// The hand-written R classes of the build: their ids become stable ids.
def handWritten = []
view.eachFileRecurse { f -> if (f.name == 'R.java') handWritten << f }
def expected = [:]   // "type name" -> id
handWritten.each { f ->
    def type = null
    f.eachLine { line ->
        def c = line =~ /class (\w+)\s*\{/
        if (c.find() && c.group(1) != 'R') type = c.group(1)
        def m = line =~ /static (?:final )?int (\w+)\s*=\s*(\d+);/
        if (m.find()) expected["${type} ${m.group(1)}".toString()] = Long.parseLong(m.group(2))
    }
}
def pkg = project.properties['android.package']
def stableIds = new File(androidDir, 'stable-ids.txt')
stableIds.text = expected.collect { k, id ->
    def (type, name) = k.split(' ')
    "${pkg}:${type}/${type == 'style' ? name.replace('_', '.') : name} = 0x${Long.toHexString(id)}"
}.join('\n') + '\n'

def apk = new File(androidDir, 'resources.ap_')
def rTxt = new File(androidDir, 'R.txt')
def link = [aapt2, 'link', '-o', apk.path, '-I', linkJar.path, '--manifest', new File(base, 'src/main/AndroidManifest.xml').path,
            '--auto-add-overlay', '--stable-ids', stableIds.path, '--output-text-symbols', rTxt.path]
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) link += ['-A', assets.path]
flats.each { link += ['-R', it.path] }
link += ['-R', appFlata.path]
run(link)

def linked = [:]   // "type name" -> value text
rTxt.eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m.find()) linked["${m.group(2)} ${m.group(3)}".toString()] = [m.group(1), m.group(4)]
}
def wrong = expected.findAll { k, id -> linked[k] == null || Long.decode(linked[k][1]) != id }
if (wrong) throw new IllegalStateException('Linked ids differ from the hand-written R classes: ' +
        wrong.collect { k, id -> "${k} expected 0x${Long.toHexString(id)}, linked ${linked[k]?.getAt(1)}" }.join('; '))

// --- 3. Library R classes and Robolectric's config --------------------------------------------------------
def genDir = new File(target, 'generated-sources/android-r')
genDir.deleteDir()
Map<String, Set<String>> namesByPackage = [:]
libraries.each { lib ->
    def r = new File(lib.dir, 'R.txt')
    if (lib.pkg == null || !r.isFile()) return
    def names = namesByPackage.computeIfAbsent(lib.pkg) { new TreeSet<String>() }
    r.eachLine { line ->
        def m = line =~ /^int(?:\[\])? (\w+) (\w+) /
        if (m.find()) names << "${m.group(1)} ${m.group(2)}".toString()
    }
}
namesByPackage.each { p, names ->
    def byType = names.findAll { linked[it] }.groupBy { it.split(' ')[0] }
    def src = new StringBuilder("package ${p};\n\npublic final class R {\n")
    byType.each { type, keys ->
        src << "    public static final class ${type} {\n"
        keys.each { k ->
            def (kind, value) = linked[k]
            src << "        public static ${kind} ${k.split(' ')[1]} = ${value};\n"
        }
        src << "    }\n"
    }
    src << "}\n"
    def out = new File(genDir, p.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = src.toString()
}
project.addCompileSourceRoot(genDir.path)

def config = new File(target, 'android/test-config/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${pkg}
"""
def testResource = new org.apache.maven.model.Resource()
testResource.directory = new File(target, 'android/test-config').path
project.addTestResource(testResource)
log.info("Android: ${pins.size()} libraries, ${namesByPackage.size()} R classes, resources linked into ${apk}")
