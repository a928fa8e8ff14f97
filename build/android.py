#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources, from the project root).

Maven copies the AARs to target/aar/<scope>/ (maven-dependency-plugin). This script
- unpacks each AAR's classes.jar and libs/*.jar into target/classes (test scope: target/test-classes);
- runs Debian's aapt over src/main/res and every AAR's res, giving target/resources.apk and the R classes;
- compiles the libraries' R classes into target/classes (the app's own R is src/main/java/ru/elterel/app/R.java,
  whose ids res/values/public.xml pins: the build fails when aapt gives any of them another value);
- writes the test_config.properties through which Robolectric finds the resources and the manifest.
Needs: aapt, android-framework-res, javac.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = "src/main/AndroidManifest.xml"
APP_R = "src/main/java/ru/elterel/app/R.java"
T = "target"
# attributes of newer Android versions that Debian's framework-res (API 29) lacks
NEWER_ATTRS = ("android:lStar",)


def unpack_jars(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(z.read(n))).extractall(dest)


def copy_res(aar, dest):
    """Copies the AAR's res/ into dest with aapt v1's quirks mended; returns its package or None."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        for n in names:
            data = z.read(n)
            if n.startswith("res/values") and n.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r"<id name=", '<item type="id" name=', text)
                for attr in NEWER_ATTRS:
                    text = re.sub(rf'\s*<attr name="{attr}"\s*/>', "", text)
                    text = re.sub(rf'\s*<item name="{attr}">[^<]*</item>', "", text)
                data = text.encode("utf-8")
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        return pkg


def constants(java):
    """{'color.ic_launcher_blue': 0x7f020005, ...} from an R.java."""
    out, cls = {}, None
    for line in open(java, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m and m.group(1) != "R":
            cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m:
            out[f"{cls}.{m.group(1)}"] = int(m.group(2), 16)
    return out


def main():
    res_root, gen = os.path.join(T, "aar-res"), os.path.join(T, "generated-r")
    shutil.rmtree(res_root, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, pkgs = [], []
    for scope, dest in (("compile", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(T, "aar", scope, "*.aar"))):
            unpack_jars(aar, os.path.join(T, dest))
            d = os.path.join(res_root, os.path.basename(aar)[:-4])
            pkg = copy_res(aar, d)
            if pkg:
                res_dirs.append(os.path.join(d, "res"))
                pkgs.append(pkg)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
           "-I", FRAMEWORK, "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(sorted(set(pkgs))), "-m", "-J", gen,
            "-F", os.path.join(T, "resources.apk")]
    subprocess.run(cmd, check=True)

    made = constants(os.path.join(gen, "ru/elterel/app/R.java"))
    wrong = [f"{k}: R.java 0x{v:08x}, aapt {made.get(k, 0):#010x}" for k, v in constants(APP_R).items()
             if made.get(k) != v]
    if wrong:
        sys.exit("R.java and aapt disagree (mend res/values/public.xml):\n" + "\n".join(wrong))

    libs = [p for p in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
            if os.path.relpath(p, gen) != os.path.join("ru", "elterel", "app", "R.java")]
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", os.path.join(T, "classes")] + libs, check=True)

    cfg = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.abspath(os.path.join(T, 'resources.apk'))}\n"
                f"android_merged_manifest={os.path.abspath(MANIFEST)}\n"
                "android_custom_package=ru.elterel.app\n")


if __name__ == "__main__":
    main()
