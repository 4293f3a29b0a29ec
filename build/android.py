#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the Android libraries of android-deps.txt on the
class paths and builds the resources with Debian's aapt.
Usage: android.py MVN OFFLINE LOCAL_REPO (Maven passes ${maven.home}/bin/mvn, ${settings.offline},
${settings.localRepository})."""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

mvn, offline, repo = sys.argv[1], sys.argv[2] == 'offline=true', sys.argv[3]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
work = os.path.join(target, 'android')
classes, test_classes = os.path.join(target, 'classes'), os.path.join(target, 'test-classes')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

deps_file = os.path.join(root, 'android-deps.txt')
deps = []
for line in open(deps_file):
    line = line.split('#')[0].strip()
    if line:
        p = line.split(':')
        deps.append((p[0], p[1], p[2], 'aar' in p[3:], 'test' in p[3:]))


def unzip(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith('/') or n.endswith('module-info.class') or n.startswith('META-INF/versions/') \
                    or re.match(r'META-INF/.*\.(SF|RSA|DSA|EC)$', n):
                continue
            z.extract(n, dest)


stamp = os.path.join(work, 'stamp')
digest = hashlib.sha256(open(deps_file, 'rb').read()).hexdigest()
if not (os.path.exists(stamp) and open(stamp).read() == digest and os.path.isdir(classes)):
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    items = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>{"aar" if aar else "jar"}</type><exclusions><exclusion><groupId>*</groupId>'
        f'<artifactId>*</artifactId></exclusion></exclusions></dependency>'
        for g, a, v, aar, _ in deps)
    with open(os.path.join(work, 'pom.xml'), 'w') as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>tmp</groupId><artifactId>android-libs</artifactId><version>1</version>'
                f'<dependencies>{items}</dependencies></project>')
    cmd = [mvn, '-q', '-B', '-f', os.path.join(work, 'pom.xml'), f'-Dmaven.repo.local={repo}',
           'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies',
           f'-DoutputDirectory={work}/libs', '-Dmdep.prependGroupId=true']
    subprocess.run(cmd + (['-o'] if offline else []), check=True)
    for g, a, v, aar, test in deps:
        dest = test_classes if test else classes
        lib = os.path.join(work, 'libs', f'{g}.{a}-{v}.{"aar" if aar else "jar"}')
        if not aar:
            unzip(lib, dest)
            continue
        x = os.path.join(work, 'aar', f'{g}.{a}')
        with zipfile.ZipFile(lib) as z:
            z.extractall(x)
        for jar in [os.path.join(x, 'classes.jar')] + glob.glob(os.path.join(x, 'libs', '*.jar')):
            if os.path.exists(jar):
                unzip(jar, dest)
    open(stamp, 'w').write(digest)

# Resources: the app's own first, then every library's that has any (aapt v1 needs two fixes).
res_dirs, packages = [], []
for g, a, v, aar, test in deps:
    x = os.path.join(work, 'aar', f'{g}.{a}')
    rtxt = os.path.join(x, 'R.txt')
    if not aar or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    packages.append(re.search(r'package="([^"]+)"', open(os.path.join(x, 'AndroidManifest.xml')).read()).group(1))
    if os.path.isdir(os.path.join(x, 'res')):
        fixed = os.path.join(work, 'res', f'{g}.{a}')
        if not os.path.isdir(fixed):
            shutil.copytree(os.path.join(x, 'res'), fixed)
            for xml in glob.glob(os.path.join(fixed, 'values*', '*.xml')):
                s = open(xml, encoding='utf-8').read()
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
                t = re.sub(r'\n\s*<attr name="android:lStar"\s*/>', '', t)
                if t != s:
                    open(xml, 'w', encoding='utf-8').write(t)
        res_dirs.append(fixed)
gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(root, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
       '-S', os.path.join(root, 'src/main/res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen, '-F', os.path.join(work, 'resources.ap_')]
subprocess.run(cmd, check=True)

# The committed R.java stays the app's R: aapt's copy must give the same ids.
own = os.path.join(gen, 'bj/aiwibi/livreur/R.java')
ids = lambda s: dict(re.findall(r'int (\w+)\s*=\s*(0x[0-9a-f]+);', s))
committed = ids(open(os.path.join(root, 'src/main/java/bj/aiwibi/livreur/R.java')).read())
made = ids(open(own).read())
drift = {k: (v, made.get(k)) for k, v in committed.items() if made.get(k) != v}
if drift:
    sys.exit(f'resource ids drifted from R.java: {drift}')
os.remove(own)
core = os.path.join(gen, 'androidx/core/R.java')
if os.path.exists(core):
    s = open(core).read()
    if 'ColorStateListItem_android_lStar' not in s:
        s = s.replace('public static final int ColorStateListItem_lStar',
                      'public static final int ColorStateListItem_android_lStar=R.styleable.ColorStateListItem_lStar;\n'
                      '    public static final int ColorStateListItem_lStar', 1)
        open(core, 'w').write(s)
sources = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', classes] + sources, check=True)

props = os.path.join(test_classes, 'com/android/tools/test_config.properties')
os.makedirs(os.path.dirname(props), exist_ok=True)
with open(props, 'w') as f:
    f.write(f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
            f'android_resource_apk={work}/resources.ap_\n'
            'android_custom_package=bj.aiwibi.livreur\n')
