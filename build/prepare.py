#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): stages the sources, unpacks the AARs and compiles the
resources with Debian's aapt into R classes.

1. Copies src/main/java to target/staged/java, leaving out every path named in the excludes list
   (one path a line, relative to src/main/java; '#' starts a comment). Both compilers read the copy.
   Likewise src/test/java to target/staged/test-java, less build/excluded-tests.txt (tests whose
   classes are still out of the build).
2. Unpacks each AAR that Maven copied to target/aars: its classes into target/lib-classes, its res
   (rewritten for the older aapt) into target/aar-res.
3. Runs aapt over the app's and the libraries' resources, writes target/resources.ap_ and the R
   classes of the app, of each library and of the packages the sources name, and compiles them into
   target/lib-classes, which is then linked into target/classes.
4. Writes the file through which Robolectric finds the resources and the manifest.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
SRC = os.path.join(BASE, 'src', 'main', 'java')
STAGED = os.path.join(TARGET, 'staged', 'java')
CLASSES = os.path.join(TARGET, 'classes')
LIB_CLASSES = os.path.join(TARGET, 'lib-classes')  # the libraries' classes and the R classes alone
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.valreVel.cloudPlayer'
# Packages whose R the project's own files use besides the app's.
SOURCE_R_PACKAGES = ['unnamed', 'com.zendesk.sdk', 'com.zendesk.belvedere']


def read_excludes(path):
    out = set()
    if os.path.exists(path):
        for line in open(path):
            line = line.split('#', 1)[0].strip()
            if line:
                out.add(line.lstrip('/'))
    return out


def stage(excludes, src=SRC, staged=STAGED):
    wanted = {}
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel not in excludes and (f.endswith('.java') or f.endswith('.kt')):
                wanted[rel] = os.path.join(root, f)
    for root, _, files in os.walk(staged):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), staged)
            if rel not in wanted:
                os.remove(os.path.join(root, f))
    for rel, path in wanted.items():
        dst = os.path.join(staged, rel)
        if not os.path.exists(dst) or os.path.getmtime(dst) != os.path.getmtime(path):
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            shutil.copy2(path, dst)
    missing = sorted(e for e in excludes if not os.path.exists(os.path.join(src, e)))
    if missing:
        print('prepare: excluded paths that do not exist: ' + ', '.join(missing))


def rewrite_res(src, dst):
    for root, _, files in os.walk(src):
        for f in files:
            s = os.path.join(root, f)
            rel = os.path.relpath(s, src)
            d = os.path.join(dst, rel)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            folder = rel.split(os.sep)[0]
            if f.endswith('.xml') and (folder.startswith('values') or folder.startswith('layout')):
                text = open(s, encoding='utf-8').read()
                if folder.startswith('values'):
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                open(d, 'w', encoding='utf-8').write(text)
            else:
                shutil.copy2(s, d)


def unpack_aars():
    """Returns [(package, res dir or None)] for every AAR."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, 'aar', name)
        done = os.path.join(out, '.done')
        if not os.path.exists(done):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar'))
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for member in z.namelist():
                            if member.endswith('.class') and not member.startswith('META-INF/'):
                                z.extract(member, LIB_CLASSES)
            if os.path.isdir(os.path.join(out, 'res')):
                rewrite_res(os.path.join(out, 'res'), os.path.join(TARGET, 'aar-res', name))
            open(done, 'w').close()
        manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = os.path.join(out, 'R.txt')
        has_r = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
        res = os.path.join(TARGET, 'aar-res', name)
        libs.append((package, res if os.path.isdir(res) else None, has_r))
    return libs


def tree_hash(paths):
    h = hashlib.sha1()
    for p in paths:
        # a single file (the manifest) counts too: os.walk yields nothing for it
        walk = [(os.path.dirname(p), [], [os.path.basename(p)])] if os.path.isfile(p) else os.walk(p)
        for root, dirs, files in walk:
            dirs.sort()
            for f in sorted(files):
                fp = os.path.join(root, f)
                h.update(fp.encode())
                h.update(open(fp, 'rb').read())
    return h.hexdigest()


VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
               'style': 'style', 'plurals': 'plurals', 'array': 'array', 'string-array': 'array',
               'integer-array': 'array', 'attr': 'attr', 'fraction': 'fraction', 'drawable': 'drawable'}


def pin_other_types(res_dirs):
    """Debian's aapt refuses a table whose type 1 is not attr, and the code's numeric ids, pinned in
    public.xml, put attr at type 4: every type that public.xml leaves out gets a place of its own past
    the pinned ones, so that type 1 stays empty. Returns a res folder with those declarations."""
    pinned, examples = set(), {}
    for values in glob.glob(os.path.join(BASE, 'src', 'main', 'res', 'values', '*.xml')):
        for m in re.finditer(r'<public\s+type="([^"]+)"[^>]*id="0x7f([0-9a-fA-F]{2})', open(values).read()):
            pinned.add((m.group(1), int(m.group(2), 16)))
    for res in res_dirs:
        for folder in sorted(os.listdir(res)):
            kind = folder.split('-')[0]
            path = os.path.join(res, folder)
            if kind == 'values':
                for f in glob.glob(os.path.join(path, '*.xml')):
                    for m in re.finditer(r'<(item type="(\w+)"|[\w-]+) name="([\w.]+)"', open(f, encoding='utf-8').read()):
                        t = m.group(2) or VALUE_TYPES.get(m.group(1))
                        if t:
                            examples.setdefault(t, m.group(3))
            else:
                for f in sorted(os.listdir(path)):
                    examples.setdefault(kind, f.split('.')[0])
    used = {i for _, i in pinned}
    types = {t for t, _ in pinned}
    out = os.path.join(TARGET, 'pinned-types')
    os.makedirs(os.path.join(out, 'values'), exist_ok=True)
    lines, next_id = [], 0x14
    for t in sorted(examples):
        if t in types:
            continue
        while next_id in used:
            next_id += 1
        lines.append('    <public type="%s" name="%s" id="0x7f%02x0000"/>' % (t, examples[t], next_id))
        next_id += 1
    with open(os.path.join(out, 'values', 'public_types.xml'), 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(lines))
    return out


def compile_resources(libs):
    res_dirs = [os.path.join(BASE, 'src', 'main', 'res')] + [r for _, r, _ in libs if r]
    res_dirs = [r for r in res_dirs if os.path.isdir(r)]
    res_dirs.append(pin_other_types(res_dirs))
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    packages = [APP_PACKAGE] + SOURCE_R_PACKAGES + sorted({p for p, _, has_r in libs if has_r})
    stamp = os.path.join(TARGET, 'r.stamp')
    digest = tree_hash(res_dirs + [assets, MANIFEST]) + ':'.join(packages)
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(TARGET, 'resources.ap_'),
           '--extra-packages', ':'.join(packages[1:])]
    for r in res_dirs:
        cmd += ['-S', r]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('prepare: aapt failed')
    sources = glob.glob(os.path.join(gen, '**', '*.java'), recursive=True)
    os.makedirs(LIB_CLASSES, exist_ok=True)
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', LIB_CLASSES] + sources,
                   check=True)
    open(stamp, 'w').write(digest)


def link_lib_classes():
    """Hard-links the library and R classes into target/classes, where both compilers and surefire see them."""
    for root, _, files in os.walk(LIB_CLASSES):
        out = os.path.join(CLASSES, os.path.relpath(root, LIB_CLASSES))
        os.makedirs(out, exist_ok=True)
        for f in files:
            dst = os.path.join(out, f)
            if os.path.exists(dst):
                os.remove(dst)
            os.link(os.path.join(root, f), dst)


def write_test_config():
    folder = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def main():
    if sys.argv[1:] != ['--resources-only']:
        stage(read_excludes(sys.argv[1] if len(sys.argv) > 1 else os.path.join(BASE, 'build', 'excluded.txt')))
        stage(read_excludes(os.path.join(BASE, 'build', 'excluded-tests.txt')),
              os.path.join(BASE, 'src', 'test', 'java'), os.path.join(TARGET, 'staged', 'test-java'))
    libs = unpack_aars()
    compile_resources(libs)
    link_lib_classes()
    write_test_config()


if __name__ == '__main__':
    main()
