#!/usr/bin/env python3
"""Build step run by Maven before the compile: unpacks the AAR libraries (classes onto the class path, resources into a
copy that Debian's aapt 1 can read), makes R and the resource table with aapt, and builds the guest-core stand-in
(stubs/) into target/native/lib.so."""
import glob, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1] if len(sys.argv) > 1 else "target"
aars = sorted(glob.glob(f"{target}/aars/*.aar"))
res_dirs, packages = [], []
for aar in aars:
    name = os.path.basename(aar)[:-4]
    out = f"{target}/aar/{name}"
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    classes = "test-classes" if name.startswith("monitor-") else "classes"
    if os.path.exists(f"{out}/classes.jar"):
        with zipfile.ZipFile(f"{out}/classes.jar") as z:
            z.extractall(f"{target}/{classes}")
    if classes == "classes" and os.path.isdir(f"{out}/res") and os.listdir(f"{out}/res"):
        res_dirs.append(f"{out}/res")
    if classes == "classes":
        packages.append(re.search(r'package="([^"]+)"', open(f"{out}/AndroidManifest.xml").read()).group(1))

macros = {}
for res in res_dirs:
    for f in glob.glob(f"{res}/values*/*.xml"):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2)


def styleable(match):
    body, seen = match.group(0), set()
    def attr(m):
        name = re.search(r'name="([^"]+)"', m.group(0)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        tag = m.group(0)
        if name.startswith("android:"):
            tag = re.sub(r'\s+format="[^"]*"', "", tag)
        return tag
    return re.sub(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', attr, body, flags=re.S)


for res in res_dirs:
    for d in os.listdir(res):
        if any(q.startswith("v") and q[1:].isdigit() and int(q[1:]) >= 30 for q in d.split("-")[1:]):
            shutil.rmtree(f"{res}/{d}")
            continue
        for f in glob.glob(f"{res}/{d}/*.xml"):
            text = original = open(f, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)
            text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if d.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            if text != original:
                open(f, "w", encoding="utf-8").write(text)

gen = f"{target}/generated-sources/r"
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "-J", gen, "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["--auto-add-overlay", "--extra-packages", ":".join(sorted(set(packages))),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", f"{target}/resources.ap_"]
if os.path.isdir("src/main/assets"):
    cmd += ["-A", "src/main/assets"]
subprocess.run(cmd, check=True)

os.makedirs(f"{target}/native", exist_ok=True)
java_home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
subprocess.run(["gcc", "-shared", "-fPIC", "-O1", "-o", f"{target}/native/lib.so",
                f"-I{java_home}/include", f"-I{java_home}/include/linux"] + sorted(glob.glob("stubs/*.c")), check=True)
