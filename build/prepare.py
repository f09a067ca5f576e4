#!/usr/bin/env python3
"""Build step run by Maven (generate-sources).

1. Unzips every AAR that Maven resolved (target/aar-paths.txt) : classes.jar and libs/*.jar
   go into target/classes, res/ into target/aar/<name>/res with the aapt2-only forms that
   aapt v1 rejects rewritten.
2. Copies src/main/java and stubs/java into target/src, leaving out what
   build/excluded-sources.txt lists (mode "filtered"), or nothing (mode "whole").
3. Runs Debian's aapt: R.java for the app and every library package into target/src,
   the linked resources into target/resources.ap_, and tells Robolectric where they are.
"""
import glob, hashlib, io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MODE = sys.argv[1] if len(sys.argv) > 1 else "filtered"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aar_list():
    with open(os.path.join(TARGET, "aar-paths.txt")) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)

    def styleable(m):
        return re.sub(r'<attr\s+(?:format="[^"]*"\s+)?(name="android:[^"]+")(?:\s+format="[^"]*")?', r"<attr \1", m.group(0))
    return re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)


def fix_layout(text):
    return re.sub(r'"@id/', '"@+id/', text)


def unpack_aars(aars):
    stamp = os.path.join(TARGET, "aar", "stamp")
    key = hashlib.sha1("\n".join(aars).encode()).hexdigest()
    if os.path.exists(stamp) and open(stamp).read() == key and os.path.isdir(os.path.join(TARGET, "classes")):
        return
    shutil.rmtree(os.path.join(TARGET, "aar"), ignore_errors=True)
    classes = os.path.join(TARGET, "classes")
    os.makedirs(classes, exist_ok=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, "aar", name)
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "AndroidManifest.xml":
                    os.makedirs(out, exist_ok=True)
                    with open(os.path.join(out, "AndroidManifest.xml"), "wb") as f:
                        f.write(z.read(entry))
                elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                        for member in jar.namelist():
                            if member.endswith(".class") and not member.startswith("META-INF/"):
                                jar.extract(member, classes)
                elif entry.startswith("res/") and not entry.endswith("/"):
                    path = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    data = z.read(entry)
                    if entry.endswith(".xml"):
                        text = data.decode("utf-8")
                        folder = entry.split("/")[1]
                        if folder.startswith("values"):
                            text = fix_values(text)
                        elif folder.startswith("layout"):
                            text = fix_layout(text)
                        data = text.encode("utf-8")
                    with open(path, "wb") as f:
                        f.write(data)
    with open(stamp, "w") as f:
        f.write(key)


def excluded():
    files, dirs = set(), []
    if MODE == "whole":
        return files, dirs
    with open(os.path.join(ROOT, "build", "excluded-sources.txt")) as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line.endswith("/"):
                dirs.append(line)
            elif line:
                files.add(line)
    return files, dirs


def copy_sources():
    src = os.path.join(TARGET, "src")
    shutil.rmtree(src, ignore_errors=True)
    files, dirs = excluded()
    always = {"androidx/viewpager2/adapter/a_2.java", "androidx/room/CoroutinesRoom.kt"}
    for base in (os.path.join(ROOT, "src", "main", "java"), os.path.join(ROOT, "stubs", "java")):
        for path in glob.glob(os.path.join(base, "**", "*.*"), recursive=True):
            rel = os.path.relpath(path, base).replace(os.sep, "/")
            if not rel.endswith((".java", ".kt")) or rel in always:
                continue
            if rel in files or any(rel.startswith(d) for d in dirs):
                continue
            dest = os.path.join(src, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copyfile(path, dest)


def package_of(manifest):
    m = re.search(rb'package="([^"]+)"', open(manifest, "rb").read())
    return m.group(1).decode() if m else None


def run_aapt(aars):
    res_dirs, packages = [], []
    for aar in aars:
        out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        pkg = package_of(manifest) if os.path.exists(manifest) else None
        if pkg and pkg not in packages and pkg != "com.brisazo.fieldwarrior":
            packages.append(pkg)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(TARGET, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "-J", os.path.join(TARGET, "src"), "--custom-package", "com.brisazo.fieldwarrior",
            "--extra-packages", ":".join(packages), "-F", apk]
    os.makedirs(os.path.join(TARGET, "src"), exist_ok=True)
    subprocess.run(cmd, check=True)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brisazo.fieldwarrior\n"
                % (manifest, apk))


if __name__ == "__main__":
    aars = aar_list()
    unpack_aars(aars)
    copy_sources()
    run_aapt(aars)
