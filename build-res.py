#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project's root.

Maven puts no AAR on a class path and Debian's aapt (v1) can't link the AARs' resources as shipped.
This step unpacks each AAR listed by dependency:build-classpath, puts its classes into target/classes
(test-only AARs into target/test-classes), rewrites its res where aapt v1 refuses it, then links
src/main/res with them into target/resources.apk and writes the libraries' R classes. The app's own
R.java stays the committed one (its ids are pinned in res/values/public.xml)."""
import glob, os, re, shutil, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aars(name):
    with open(os.path.join(TARGET, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack_classes(archive, out):
    """Unzips a jar's classes (not its META-INF) into out."""
    with zipfile.ZipFile(archive) as jar:
        for entry in jar.namelist():
            if not entry.startswith("META-INF/") and not entry.endswith("/"):
                jar.extract(entry, out)


def rewrite(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    return re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)


def patch_res(res):
    """Rewrites a library's res in place into what aapt v1 links."""
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    macros = {}
    for path in files:
        with open(path, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    lstar = False
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = rewrite(text, macros)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            new = new.replace('"@id/', '"@+id/')
        lstar = lstar or "android_lStar" in new
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)
    if lstar:
        # A local attr keeps core's styleable field ColorStateListItem_android_lStar.
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "lstar.xml"), "w") as f:
            f.write('<resources><attr name="android_lStar" format="float"/></resources>\n')


def main():
    main_aars, test_aars = aars("aars-main.txt"), aars("aars-test.txt")
    unpacked = os.path.join(TARGET, "aars")
    shutil.rmtree(unpacked, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in test_aars:
        out = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = os.path.join(TARGET, "classes" if aar in main_aars else "test-classes")
        for jar in glob.glob(os.path.join(out, "classes.jar")) + glob.glob(os.path.join(out, "libs", "*.jar")):
            unpack_classes(jar, classes)
        res = os.path.join(out, "res")
        if aar in main_aars and os.path.isdir(res) and os.listdir(res):
            patch_res(res)
            res_dirs.append(res)
            with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--max-res-version", "29", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
           "-S", "src/main/res"]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", gen,
            "-F", os.path.join(TARGET, "resources.apk")]
    subprocess.run(cmd, check=True)
    # The committed R.java is the app's R; aapt's copy of it is dropped.
    os.remove(os.path.join(gen, "com", "privoria", "app", "twa", "R.java"))

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=" + os.path.abspath(os.path.join(TARGET, "resources.apk")) + "\n")


if __name__ == "__main__":
    main()
