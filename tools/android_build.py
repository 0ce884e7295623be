#!/usr/bin/env python3
"""Android resource step of a Maven-only build (no Gradle, no Android SDK, no aapt2).

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin wrote
target/android/aar-main.txt and aar-test.txt (the resolved .aar files, ':'-separated).

 1. unpack every AAR to target/android/aar/<artifactId>/
 2. extract classes.jar (+ libs/*.jar) of main AARs into target/classes and of test AARs
    into target/test-classes, so they are on Maven's compile / test classpath
 3. rewrite each AAR's res/ so Debian's aapt (v1) accepts it -> target/android/res/<artifactId>/
 4. aapt package: app res + library res -> target/android/resources.ap_ and R.java for every
    library package (target/generated-sources/aapt); the app's own R.java is checked against
    the hand-written src/main/java/<pkg>/R.java and then dropped
 5. write com/android/tools/test_config.properties for Robolectric
Skips all of it when nothing it reads changed since the last run (stamp file).
"""
import argparse, hashlib, os, re, shutil, subprocess, sys, zipfile

ap = argparse.ArgumentParser()
ap.add_argument('--basedir', required=True)
ap.add_argument('--build', required=True)
ap.add_argument('--package', required=True)
ap.add_argument('--framework-res', required=True)
ap.add_argument('--aapt', default='aapt')
a = ap.parse_args()

base, build, pkg = a.basedir, a.build, a.package
android = os.path.join(build, 'android')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_res = os.path.join(base, 'src/main/res')
app_assets = os.path.join(base, 'src/main/assets')
gen = os.path.join(build, 'generated-sources/aapt')
classes = os.path.join(build, 'classes')
test_classes = os.path.join(build, 'test-classes')
apk = os.path.join(android, 'resources.ap_')
cfg_dir = os.path.join(build, 'generated-test-resources/android/com/android/tools')
hand_r = os.path.join(base, 'src/main/java', pkg.replace('.', '/'), 'R.java')


def read_list(name):
    p = os.path.join(android, name)
    if not os.path.exists(p):
        return []
    return [x for x in re.split(r'[:\n]', open(p).read().strip()) if x]


main_aars, test_aars = read_list('aar-main.txt'), read_list('aar-test.txt')
test_aars = [x for x in test_aars if x not in main_aars]


def stamp():
    h = hashlib.sha256()
    h.update(open(__file__, 'rb').read())
    h.update(repr((main_aars, test_aars, a.framework_res)).encode())
    for top in (app_res, manifest, hand_r, app_assets):
        paths = [top] if os.path.isfile(top) else sorted(
            os.path.join(r, f) for r, _, fs in os.walk(top) for f in fs)
        for p in paths:
            h.update(p.encode()); h.update(open(p, 'rb').read())
    return h.hexdigest()


stamp_file = os.path.join(android, 'stamp')
st = stamp()
outputs = [apk, os.path.join(cfg_dir, 'test_config.properties'), os.path.join(classes, 'androidx')]
if os.path.exists(stamp_file) and open(stamp_file).read() == st and all(map(os.path.exists, outputs)):
    print('[android_build] up to date')
    sys.exit(0)

# ---------------------------------------------------------------- 1+2: unpack
def name_of(path):  # .../<group path>/<artifactId>/<version>/<artifactId>-<version>.aar
    return '-'.join(path.split(os.sep)[-4:-2])  # androidx.core:core and androidx.test:core differ


def extract_jar(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for e in z.infolist():
            n = e.filename
            if e.is_dir() or n == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class') \
                    or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', n):
                continue
            z.extract(e, dest)


libs = []  # (name, package, resdir)
for aar, dest_classes in [(x, classes) for x in main_aars] + [(x, test_classes) for x in test_aars]:
    name = name_of(aar)
    out = os.path.join(android, 'aar', name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = ['classes.jar']
    if os.path.isdir(os.path.join(out, 'libs')):
        jars += ['libs/' + f for f in sorted(os.listdir(os.path.join(out, 'libs'))) if f.endswith('.jar')]
    for j in jars:
        if os.path.exists(os.path.join(out, j)):
            extract_jar(os.path.join(out, j), dest_classes)
    if dest_classes is classes and os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
        m = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read())
        libs.append((name, m.group(1), os.path.join(out, 'res')))

# ---------------------------------------------------------------- 3: res for aapt v1
def prep(src, dst):
    macros = {}
    for root, _, files in os.walk(src):
        if '/values' in root:
            for f in files:
                if f.endswith('.xml'):
                    t = open(os.path.join(root, f), encoding='utf-8').read()
                    for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', t, re.S):
                        macros[m.group(1)] = m.group(2).strip()

    def expand(t):
        for _ in range(5):
            t2 = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
            if t2 == t:
                break
            t = t2
        return t

    shutil.rmtree(dst, ignore_errors=True)
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        m = re.search(r'-v(\d+)$', rel)
        if m and int(m.group(1)) > 29:      # framework-res.apk is Android 10 (API 29)
            continue
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            p, q = os.path.join(root, f), os.path.join(dst, rel, f)
            if not f.endswith('.xml'):
                shutil.copy(p, q)
                continue
            t = open(p, encoding='utf-8').read()
            t = re.sub(r'<macro name="[^"]+">.*?</macro>', '', t, flags=re.S)
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = expand(t)
            t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                       r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
            if '/layout' in root:
                t = t.replace('"@id/', '"@+id/')
            t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
            open(q, 'w', encoding='utf-8').write(t)


res_dirs = []
for name, lpkg, res in libs:
    d = os.path.join(android, 'res', name)
    prep(res, d)
    res_dirs.append(d)

# ---------------------------------------------------------------- 4: aapt
# The checked-in R.java files (the app's and androidx.recyclerview's) are compiled as they are, so
# every resource that res/ defines is pinned to the id they give it: a first aapt pass lists what is
# defined, pins.xml/ids.xml are written from the two R.java files for those names, a second pass
# builds with them. aapt's own app R.java and recyclerview R.java are not compiled.
hand_rs = [hand_r, os.path.join(base, 'src/main/java/androidx/recyclerview/R.java')]
pins = os.path.join(android, 'pins')
extra = sorted({lpkg for _, lpkg, _ in libs if lpkg not in (pkg, 'androidx.recyclerview')})


def parse_r(text):
    """(type, name) -> id for every `int name = 0x..` in an R.java (hand-written or aapt's)."""
    out, cls = {}, None
    for line in text.splitlines():
        m = re.search(r'class (\w+)', line)
        if m:
            cls = m.group(1)
        for m in re.finditer(r'(?:int|^\s*)\s*(\w+)\s*=\s*(0x[0-9a-fA-F]+)', line):
            if cls and cls != 'styleable':
                out[(cls, m.group(1))] = int(m.group(2), 16)
    return out


def aapt(extra_res, out_dir):
    shutil.rmtree(out_dir, ignore_errors=True)
    os.makedirs(out_dir)
    cmd = [a.aapt, 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest, '-S', app_res] + extra_res
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', a.framework_res, '-J', out_dir, '--extra-packages', ':'.join(extra), '-F', apk]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('[android_build] aapt failed')
    # assets go in as they are: aapt's -A would gunzip *.gz assets and drop their extension
    if os.path.isdir(app_assets):
        with zipfile.ZipFile(apk, 'a') as z:
            for root, _, fs in os.walk(app_assets):
                for f in sorted(fs):
                    p = os.path.join(root, f)
                    z.write(p, 'assets/' + os.path.relpath(p, app_assets).replace(os.sep, '/'))
    return open(os.path.join(out_dir, pkg.replace('.', '/'), 'R.java')).read()


hand = {}
for f in hand_rs:
    hand.update(parse_r(open(f).read()))
style_names = {}
for d in [app_res] + res_dirs:
    for root, _, files in os.walk(d):
        if os.path.basename(root).startswith('values'):
            for f in files:
                for m in re.finditer(r'<style\s+name="([^"]+)"', open(os.path.join(root, f), encoding='utf-8').read()):
                    style_names[m.group(1).replace('.', '_')] = m.group(1)
shutil.rmtree(pins, ignore_errors=True)
os.makedirs(os.path.join(pins, 'values'))
with open(os.path.join(pins, 'values', 'ids.xml'), 'w') as f:
    f.write('<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % n
            for (t, n) in sorted(parse_r(open(hand_r).read())) if t == 'id') + '</resources>\n')
defined = parse_r(aapt(['-S', pins], os.path.join(android, 'pass1')))
# aapt v1 aborts ("First type is not attr!") unless attr is type 0x01, but R.java has anim at 0x01 and
# attr at 0x03: these two types are left unpinned (no code reads R.anim; R.attr.maxWidth then misses).
unpinned = ('attr', 'anim')
with open(os.path.join(pins, 'values', 'public.xml'), 'w') as f:
    f.write('<resources>\n')
    for (t, n), v in sorted(hand.items()):
        if (t, n) in defined and t not in unpinned:
            f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, t == 'style' and style_names.get(n, n) or n, v))
    f.write('</resources>\n')
generated = aapt(['-S', pins], gen)
app_r = os.path.join(gen, pkg.replace('.', '/'), 'R.java')
shutil.move(app_r, os.path.join(android, 'R.app-generated.java'))
got = parse_r(generated)
bad = ['R.%s.%s = 0x%08x, aapt gave 0x%08x' % (t, n, v, got[(t, n)])
       for (t, n), v in sorted(hand.items()) if (t, n) in got and got[(t, n)] != v and t not in unpinned]
if bad:
    sys.exit('[android_build] checked-in R.java disagrees with aapt:\n  ' + '\n  '.join(bad))

# ---------------------------------------------------------------- 5: robolectric config
os.makedirs(cfg_dir, exist_ok=True)
assets = app_assets if os.path.isdir(app_assets) else os.path.join(android, 'assets')
os.makedirs(assets, exist_ok=True)
with open(os.path.join(cfg_dir, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\n' % manifest)
    f.write('android_resource_apk=%s\n' % apk)
    f.write('android_merged_assets=%s\n' % assets)
    f.write('android_custom_package=%s\n' % pkg)
open(stamp_file, 'w').write(st)
print('[android_build] %d main AARs (%d with res), %d test AARs -> %s'
      % (len(main_aars), len(libs), len(test_aars), os.path.relpath(apk, base)))
