#!/usr/bin/env python3
"""The Android build steps Maven has no plugin for; Maven runs this in generate-sources.

1. AARs (copied by maven-dependency-plugin to target/aars/{main,test}): classes.jar and libs/*.jar
   are exploded into target/classes (main) or target/test-classes (test) - which puts them on
   kotlinc's, javac's and Surefire's class paths with no other configuration; res/, assets/,
   AndroidManifest.xml and R.txt go to target/aar/<group.artifact-version>/.
2. Library res is patched for the API 29 framework-res.apk (android:lStar) and, for aapt v1, for
   the aapt2-only <id name=".."/> shorthand.
3. Resources: app res + every AAR's res linked against Debian's framework-res.apk into
   target/aapt/resources.ap_, by aapt2 (default; ids pinned with --stable-ids) or aapt v1
   (--aapt aapt; ids pinned with a generated public.xml - attr must then be type 0x01).
   The ids come from the hand-written R.java files in src/main/java.
4. R.java for every library package (from the AAR's own R.txt, values from the merged table)
   into target/generated-sources/aapt - except packages that have a hand-written R.java.
   Every hand-written id is checked against the merged table.
5. com/android/tools/test_config.properties (Robolectric's build-system API) in target/test-classes.

usage: android_prep.py <project basedir> [--aapt aapt2|aapt]
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1])
TOOL = sys.argv[sys.argv.index('--aapt') + 1] if '--aapt' in sys.argv else 'aapt2'
T = os.path.join(BASE, 'target')
SRC = os.path.join(BASE, 'src', 'main')
OUT = os.path.join(T, 'aapt')
GEN_JAVA = os.path.join(T, 'generated-sources', 'aapt')
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
# android: attrs newer than API 29 (framework-res.apk) -> format. In a declare-styleable,
# <attr name="android:X"/> becomes an app attr "android_X": the R.styleable.<S>_android_X field that
# library code reads stays (androidx.core reads ColorStateListItem_android_lStar); only android:X
# values in XML are then ignored.
NEWER_ANDROID_ATTRS = {'lStar': 'float'}
# flag values newer than API 29, dropped from the copy of the manifest that aapt2 links (Robolectric
# reads the manifest itself, whole)
NEWER_FLAG_VALUES = {'foregroundServiceType': ('camera', 'microphone')}


def log(*a):
    print('[android_prep]', *a, flush=True)


def newer(src, dst):
    return not os.path.exists(dst) or os.path.getmtime(src) > os.path.getmtime(dst)


def unpack_aars():
    libs = []
    for scope, classes_dir in (('main', 'classes'), ('test', 'test-classes')):
        classes_dir = os.path.join(T, classes_dir)
        owner = {}
        for aar in sorted(glob.glob(os.path.join(T, 'aars', scope, '*.aar'))):
            name = os.path.basename(aar)[:-4]
            dest = os.path.join(T, 'aar', name)
            stamp = os.path.join(dest, '.stamp')
            fresh = newer(aar, stamp)
            with zipfile.ZipFile(aar) as z:
                if fresh:
                    shutil.rmtree(dest, ignore_errors=True)
                    for e in z.namelist():
                        if e.startswith(('res/', 'assets/')) or e in ('AndroidManifest.xml', 'R.txt'):
                            z.extract(e, dest)
                for j in (e for e in z.namelist() if e == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', e)):
                    with zipfile.ZipFile(io.BytesIO(z.read(j))) as cj:
                        for e in cj.infolist():
                            n = e.filename
                            if e.is_dir() or n == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class'):
                                continue
                            p = os.path.join(classes_dir, n)
                            if n in owner:
                                log(f'WARNING: {n} is in {owner[n]} and {name}; {name} wins')
                            owner[n] = name
                            if not fresh and not newer(aar, p):
                                continue
                            os.makedirs(os.path.dirname(p), exist_ok=True)
                            with open(p, 'wb') as f:
                                f.write(cj.read(e))
            os.makedirs(dest, exist_ok=True)
            if fresh:
                patch_res(os.path.join(dest, 'res'))
                open(stamp, 'w').close()
            res, assets, rtxt = (os.path.join(dest, x) for x in ('res', 'assets', 'R.txt'))
            pkg = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml')).read()).group(1)
            libs.append(dict(name=name, pkg=pkg,
                             res=res if os.path.isdir(res) and os.listdir(res) else None,
                             assets=assets if os.path.isdir(assets) else None,
                             rtxt=rtxt if os.path.exists(rtxt) and os.path.getsize(rtxt) else None))
    return libs


def patch_res(res):
    alt = '|'.join(NEWER_ANDROID_ATTRS)
    newer_attr = re.compile(r'<attr name="android:(%s)"\s*/>' % alt)
    newer_item = re.compile(r'\s*<item name="android:(%s)"[^>]*>[^<]*</item>' % alt)
    for f in glob.glob(os.path.join(res, '*', '*.xml')):
        s = open(f, encoding='utf-8').read()
        s2 = newer_attr.sub(lambda m: f'<attr name="android_{m.group(1)}" format="{NEWER_ANDROID_ATTRS[m.group(1)]}"/>', s)
        s2 = newer_item.sub('', s2)
        if TOOL != 'aapt2':
            s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s2)
        if s2 != s:
            open(f, 'w', encoding='utf-8').write(s2)


def handwritten_ids(res_dirs):
    """{package: path} of hand-written R.java files and {(type, resource name): id} of their fields."""
    styles = {}
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, 'values*', '*.xml')):
            for n in re.findall(r'<style\s+name="([^"]+)"', open(f, encoding='utf-8').read()):
                styles.setdefault(n.replace('.', '_'), n)
    files, ids = {}, {}
    for f in glob.glob(os.path.join(SRC, 'java', '**', 'R.java'), recursive=True):
        s = open(f, encoding='utf-8').read()
        files[re.search(r'^\s*package\s+([\w.]+)\s*;', s, re.M).group(1)] = f
        for m in re.finditer(r'class\s+(\w+)\s*\{(.*?)(?=\n\s*(?:public\s+)?(?:static\s+)?(?:final\s+)?class\s|\Z)', s, re.S):
            typ = m.group(1)
            if typ in ('R', 'styleable'):
                continue
            for field, val in re.findall(r'\bint\s+(\w+)\s*=\s*(-?\d+|0x[0-9a-fA-F]+)\s*;', m.group(2)):
                key = (typ, styles.get(field, field) if typ == 'style' else field)
                if ids.setdefault(key, int(val, 0)) != int(val, 0):
                    sys.exit(f'hand-written R: two ids for {key}')
    return files, ids


def link_aapt2(app_pkg, lib_res, assets, ids):
    flat = os.path.join(OUT, 'flat')
    os.makedirs(flat, exist_ok=True)
    zips = []
    for name, res in lib_res + [('app', os.path.join(SRC, 'res'))]:
        z = os.path.join(flat, name + '.zip')
        if name == 'app' or newer(os.path.join(res, '..', '.stamp'), z):
            subprocess.run(['aapt2', 'compile', '--dir', res, '-o', z], check=True)
        zips += ['-R', z]      # overlays: later wins, so the app's own res comes last
    stable = os.path.join(OUT, 'stable-ids.txt')
    with open(stable, 'w') as f:
        for (typ, name), rid in sorted(ids.items(), key=lambda kv: kv[1]):
            f.write(f'{app_pkg}:{typ}/{name} = 0x{rid:08x}\n')
    manifest = open(os.path.join(SRC, 'AndroidManifest.xml'), encoding='utf-8').read()
    for attr, drop in NEWER_FLAG_VALUES.items():
        manifest = re.sub(r'(android:%s=")([^"]*)"' % attr,
                          lambda m: m.group(1) + '|'.join(v for v in m.group(2).split('|') if v not in drop) + '"', manifest)
    linked_manifest = os.path.join(OUT, 'AndroidManifest.xml')
    open(linked_manifest, 'w', encoding='utf-8').write(manifest)
    cmd = ['aapt2', 'link', '-o', os.path.join(OUT, 'resources.ap_'), '-I', FRAMEWORK,
           '--manifest', linked_manifest, '--auto-add-overlay', '--no-version-vectors',
           '--stable-ids', stable, '--output-text-symbols', os.path.join(OUT, 'R.txt')]
    cmd += [a for d in assets for a in ('-A', d)] + zips
    subprocess.run(cmd, check=True)


def link_aapt1(lib_res, assets, ids):
    # aapt v1 aborts ("First type is not attr!") unless attr is type 0x01: a table laid out like aapt2's
    # (anim 0x01, attr 0x03) cannot be reproduced, so those types are not pinned (and will differ).
    types = {}
    for (typ, _), rid in ids.items():
        types.setdefault(typ, set()).add((rid >> 16) & 0xff)
    skip = {t for t, tids in types.items() if (t == 'attr') != (tids == {1})}
    if skip:
        log(f'WARNING: aapt v1 cannot pin {sorted(skip)} to the hand-written type ids (attr must be 0x01)')
    ids = {k: v for k, v in ids.items() if k[0] not in skip}
    pub = os.path.join(OUT, 'public-res', 'values')
    os.makedirs(pub, exist_ok=True)
    with open(os.path.join(pub, 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        # ids made only by @+id in layouts are not defined early enough for <public>
        f.writelines(f'  <item type="id" name="{n}"/>\n' for t, n in sorted(ids) if t == 'id')
        if 'attr' not in types or 'attr' in skip:
            f.write('  <attr name="aapt1_first_type" format="boolean"/>\n'
                    '  <public type="attr" name="aapt1_first_type" id="0x7f010000"/>\n')
        f.writelines(f'  <public type="{t}" name="{n}" id="0x{rid:08x}"/>\n'
                     for (t, n), rid in sorted(ids.items(), key=lambda kv: kv[1]))
        f.write('</resources>\n')
    # aapt v1: the FIRST -S wins
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(SRC, 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.dirname(pub), '-S', os.path.join(SRC, 'res')]
    cmd += [a for _, r in lib_res for a in ('-S', r)] + [a for d in assets for a in ('-A', d)]
    # aapt v1 writes R.txt only together with R.java (-J); that R.java is not compiled
    os.makedirs(os.path.join(OUT, 'unused-r'), exist_ok=True)
    cmd += ['-m', '-J', os.path.join(OUT, 'unused-r'), '--output-text-symbols', OUT, '-F', os.path.join(OUT, 'resources.ap_')]
    subprocess.run(cmd, check=True)


def read_rtxt(path):
    """R.txt lines: 'int type name value' / 'int[] styleable name { a, b }' -> {(type, name): (jtype, value)}"""
    out = {}
    for line in open(path):
        m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)$', line.strip())
        if m:
            out[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
    return out


def write_library_r(libs, merged, skip_pkgs):
    shutil.rmtree(GEN_JAVA, ignore_errors=True)
    done, missing = set(), {}
    for lib in libs:
        pkg = lib['pkg']
        if not lib['rtxt'] or pkg in skip_pkgs or pkg in done:
            continue
        done.add(pkg)
        by_type = {}
        for (typ, name), (jt, _) in read_rtxt(lib['rtxt']).items():
            if (typ, name) in merged:
                by_type.setdefault(typ, []).append((jt, name, merged[(typ, name)][1]))
            else:
                missing.setdefault(pkg, 0)
                missing[pkg] += 1
        d = os.path.join(GEN_JAVA, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.write(f'package {pkg};\n\npublic final class R {{\n')
            for typ in sorted(by_type):
                f.write(f'  public static final class {typ} {{\n')
                for jt, name, val in sorted(by_type[typ], key=lambda x: x[1]):
                    val = '{' + val.strip('{} ') + '}' if jt == 'int[]' else val
                    f.write(f'    public static final {jt} {name} = {val};\n')
                f.write('  }\n')
            f.write('}\n')
    if missing:   # old-style (transitive) R.txt files name resources of libraries that are not in this build
        log('skipped R.txt symbols absent from the merged table:', ', '.join(f'{p} {n}' for p, n in sorted(missing.items())))
    return done


def main():
    libs = unpack_aars()
    app_res = os.path.join(SRC, 'res')
    lib_res = [(l['name'], l['res']) for l in libs if l['res']]
    assets = [d for d in [os.path.join(SRC, 'assets')] + [l['assets'] for l in libs] if d and os.path.isdir(d)]
    hand_files, ids = handwritten_ids([app_res] + [r for _, r in lib_res])
    app_pkg = re.search(r'package="([^"]+)"', open(os.path.join(SRC, 'AndroidManifest.xml')).read()).group(1)
    os.makedirs(OUT, exist_ok=True)
    log(f'{TOOL}: app res + {len(lib_res)} library res dirs, {len(ids)} ids from {len(hand_files)} hand-written R.java')
    if TOOL == 'aapt2':
        link_aapt2(app_pkg, lib_res, assets, ids)
    else:
        link_aapt1(lib_res, assets, ids)
    merged = read_rtxt(os.path.join(OUT, 'R.txt'))
    field = lambda t, n: merged.get((t, n.replace('.', '_')), (None, None))[1]   # R.txt holds field names
    # resources the hand-written R names but no code uses need no file: only warn on those
    unused = [f'{t}/{n}' for (t, n), v in sorted(ids.items()) if field(t, n) is None]
    if unused:
        log('hand-written R ids with no resource (unused):', ', '.join(unused))
    bad = [f'{t}/{n}: hand-written 0x{v:08x}, resources.ap_ {field(t, n)}'
           for (t, n), v in sorted(ids.items()) if field(t, n) is not None and int(field(t, n), 16) != v]
    for b in bad:
        log('ERROR: id mismatch', b)
    if bad and TOOL == 'aapt2':
        sys.exit('hand-written R ids do not match the resources')
    pkgs = write_library_r(libs, merged, set(hand_files))
    log(f'R.java for {len(pkgs)} library packages (hand-written: {", ".join(sorted(hand_files))})')
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.join(SRC, "AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.join(OUT, "resources.ap_")}\n'
                f'android_custom_package={app_pkg}\n')


if __name__ == '__main__':
    main()
