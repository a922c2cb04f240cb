// Resolves the pom's "aars" as Gradle would (the highest version wins, pins win over it), puts each classes.jar on
// the classpaths, and runs aapt: target/app.ap_ for Robolectric, the libraries' R classes.
import org.apache.maven.artifact.versioning.ComparableVersion as V
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import org.eclipse.aether.artifact.DefaultArtifact as A
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(org.eclipse.aether.RepositorySystem)
def rs = session.repositorySession, repos = project.remoteProjectRepositories, target = project.build.directory
def fetch = { system.resolveArtifact(rs, new ArtifactRequest(new A(it), repos, null)).artifact.file }
def describe = { system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new A(it), repos, null)) }
def ga = { "$it.groupId:$it.artifactId" }

def pins = [:]
project.properties['aar.pins'].split().each {
    def (g, a, v) = it.split(':')
    if (a == '*') pins[g] = v else describe("$g:$a:pom:$v").managedDependencies.each { pins[ga(it.artifact)] = it.artifact.version }
}
// The plain jars that Maven resolved take part too.
def maven = project.artifacts.collectEntries { [ga(it), it.version] }
def best = new HashMap(maven), queue = [], walked = [] as Set
def want = { String id, String v ->
    v = pins[id] ?: pins[id.split(':')[0]] ?: v.replaceAll(/[\[\]()]/, '').split(',')[0]
    if (!best[id] || new V(v) > new V(best[id])) { best[id] = v; queue << id }
}
project.properties['aars'].split().each { def p = it.split(':'); want(p[0] + ':' + p[1], p.size() > 2 ? p[2] : null) }
while (queue) {
    String id = queue.pop()
    if (walked.add(id + best[id])) describe("$id:pom:${best[id]}").dependencies.each {
        if (!it.optional && !(it.scope in ['test', 'provided', 'system'])) want(ga(it.artifact), it.artifact.version)
    }
}

def res = [], packages = [], xml = new groovy.xml.XmlSlurper()
best.findAll { id, v -> maven[id] != v }.each { String id, String v ->
    String type = xml.parse(fetch("$id:pom:$v")).packaging.text()
    if (type == 'pom') return
    File jar = fetch("$id:${type == 'aar' ? 'aar' : 'jar'}:$v"), dir = new File(target, "aar/${id.replace(':', '_')}-$v")
    if (type == 'aar') {
        if (!dir.exists()) new java.util.zip.ZipFile(jar).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each {
                def f = new File(dir, it.name), bytes = zip.getInputStream(it).bytes
                f.parentFile.mkdirs() // aapt1 does not read <id name=".."/> in values files
                f.bytes = it.name.startsWith('res/values') ? new String(bytes).replace('<id name=', '<item type="id" name=').bytes : bytes
            }
        }
        jar = new File(dir, 'classes.jar')
        if (!jar.exists()) return // a multiplatform root
        if (new File(dir, 'res').exists()) res += ['-S', "$dir/res"]
        packages << xml.parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
    def (g, a) = id.split(':')
    project.dependencies.removeIf { ga(it) == id }
    def d = new Dependency(groupId: g, artifactId: a, version: v, scope: 'system', systemPath: jar.path)
    d.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
    project.model.addDependency(d)
}
project.dependencyArtifacts = null // resolve again

def aapt = { List args ->
    def p = (['aapt', 'package', '-f'] + args).execute(null, project.basedir), err = new StringBuilder()
    p.waitForProcessOutput(System.out, err) // stderr also warns at each use of the extra attributes
    if (p.exitValue()) throw new IllegalStateException("aapt failed: $err")
}
// Debian's framework-res.apk (API 29) lacks android:lStar and android:dataExtractionRules: a tiny "android" package adds them.
def extra = new File(target, 'android-extra')
new File(extra, 'res/values').mkdirs()
new File(extra, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(extra, 'res/values/attrs.xml').text = '''<resources><attr name="lStar" format="float"/>
<public type="attr" name="lStar" id="0x01010647"/><attr name="dataExtractionRules" format="reference"/>
<public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>'''
aapt(['-x', '-M', "$extra/AndroidManifest.xml", '-S', "$extra/res", '-F', "$extra/extra.apk"])
def gen = new File(target, 'gen'), r = 'com/welverel/rpfidelity/R.java'
gen.mkdirs()
aapt(['-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-I', "$extra/extra.apk", '-I',
      '/usr/share/android-framework-res/framework-res.apk', '-F', "$target/app.ap_", '-J', gen, '-S', 'src/main/res']
     + res + ['--extra-packages', packages.unique().join(':')])
// The committed R.java stays the app's R: its ids must be aapt's.
def ids = { (it.text =~ /int (\w+) ?= ?(0x\w+);/).collect { it[1] + it[2] } }
def wrong = ids(new File(project.basedir, "src/main/java/$r")) - ids(new File(gen, r))
if (wrong) throw new IllegalStateException("res/values/public.xml does not pin $wrong")
new File(gen, r).delete()
project.addCompileSourceRoot(gen.path)
