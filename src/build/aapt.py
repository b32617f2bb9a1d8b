# Build step: makes R and target/resources.ap_ with Debian's aapt (v1) from the app's resources and those of the
# AARs in target/aar, so that the libraries' own R classes (androidx.*, material) exist too and their views find
# their resources at run time. aapt v1 does not read a few aapt2-only forms, which are rewritten first:
# <id name> -> <item type="id">, <macro> inlined, @id/ forward references -> @+id/, fraction dimens as items,
# formats on android: attrs in styleables dropped, resources for API 30 and up (absent from the framework that
# aapt links against) left out. Usage: python3 src/build/aapt.py <aar dir> <target dir>
import glob, os, re, shutil, subprocess, sys, zipfile

aar_dir, target = sys.argv[1], sys.argv[2]
res_root = os.path.join(target, 'aar-res')
shutil.rmtree(res_root, ignore_errors=True)
res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            continue
        out = os.path.join(res_root, os.path.basename(aar)[:-4])
        for n in names:
            if re.match(r'res/[^/]*-v3\d', n):
                continue
            z.extract(n, out)
        packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
        res_dirs.append(os.path.join(out, 'res'))

for root in res_dirs:
    files = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
    macros = {}
    for p in files:
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(p, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
    for p in files:
        t = o = open(p, encoding='utf-8').read()
        t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
        for _ in range(3):
            t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
        if os.sep + 'values' not in p:
            t = t.replace('"@id/', '"@+id/')
        t = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]*")', r'\1 \2', t)
        t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        t = re.sub(r'<attr name="android:lStar"\s*/>', '', t)
        if t != o:
            open(p, 'w', encoding='utf-8').write(t)

gen = os.path.join(target, 'generated-sources', 'r')
os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', gen, '-M', 'src/main/AndroidManifest.xml',
       '-S', 'src/main/res'] + [a for d in res_dirs for a in ('-S', d)] + \
      ['-I', '/usr/share/android-framework-res/framework-res.apk', '-F', os.path.join(target, 'resources.ap_')]
if packages:
    cmd[3:3] = ['--extra-packages', ':'.join(packages)]
subprocess.run(cmd, check=True)
# android:lStar (API 31) is not in the framework aapt links against: core's colour-state-list reader asks for its
# index, which stands for the library's own lStar attribute.
for r in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
    t = open(r, encoding='utf-8').read()
    t2 = re.sub(r'(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)',
                r'\1 public static final int ColorStateListItem_android_lStar = \2;', t)
    if t2 != t:
        open(r, 'w', encoding='utf-8').write(t2)
