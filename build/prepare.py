#!/usr/bin/env python3
"""Build step run by Maven in `initialize` (see ../README.md and pom.xml).

prepare.py BASEDIR BUILDDIR EXCLUDED_LIST
1. copies src/main/java and src/test/java to BUILDDIR/src-included and test-included, leaving out the
   files named in EXCLUDED_LIST;
2. unpacks the AARs Maven copied to BUILDDIR/aar/{main,all}: classes into target/classes (runtime) or
   target/test-classes (test only), res/ into a copy fixed for Debian's aapt1 (Android 10);
3. rewrites kotlin-parcelize-compiler for the plain Kotlin compiler (build/Remap.java);
4. links src/main/res, the manifest and every library's res with aapt into resources.ap_ and R.java
   (the app's R in full, each library's R with its own symbols only);
5. writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE, OUT, EXCLUDED = sys.argv[1], sys.argv[2], sys.argv[3]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.vallador.player"


def sh(*cmd, **kw):
    subprocess.run(cmd, check=True, **kw)


def copy_sources():
    """src/main/java and src/test/java less the listed files ("test/..." lines name test files)."""
    skip = set()
    if os.path.exists(EXCLUDED):
        skip = {l.strip() for l in open(EXCLUDED) if l.strip() and not l.startswith("#")}
    for src, dst, prefix in (("src/main/java", "src-included", ""), ("src/test/java", "test-included", "test/")):
        src, dst = os.path.join(BASE, src), os.path.join(OUT, dst)
        shutil.rmtree(dst, ignore_errors=True)
        os.makedirs(dst)
        for root, _, files in os.walk(src):
            for f in files:
                rel = os.path.relpath(os.path.join(root, f), src)
                if prefix + rel in skip or any((prefix + rel).startswith(s) for s in skip if s.endswith("/")):
                    continue
                os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(root, f), os.path.join(dst, rel))


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+):", out))


def fix_res(src, dst, known, private):
    """Copies one library's res/ and rewrites what aapt1 can't read."""
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            target = os.path.join(dst, rel)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copy2(os.path.join(root, f), target)
                continue
            text = open(os.path.join(root, f), encoding="utf-8").read()
            if rel.split(os.sep)[0].startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)

                def attr(m):
                    tag = m.group(0)
                    name = re.search(r'name="android:(\w+)"', tag)
                    if not name:
                        return tag
                    tag = re.sub(r'\s+format="[^"]*"', "", tag)
                    if name.group(1) not in known:
                        private.add(name.group(1))
                        tag = tag.replace('"android:', '"android_')
                    return tag
                text = re.sub(r'<attr\s[^>]*>', attr, text)
                text = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>',
                              lambda m: m.group(0) if m.group(1) in known else "", text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'\s+android:(\w+)="[^"]*"',
                              lambda m: m.group(0) if m.group(1) in known else "", text)
            open(target, "w", encoding="utf-8").write(text)


def unpack_jar(jar, classes, services):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/") and not (
                    n.startswith("META-INF/services/") or n.endswith(".kotlin_module")):
                continue
            if n.startswith("META-INF/services/"):
                services.setdefault(n, []).append(z.read(n).decode())
                continue
            if not n.endswith((".class", ".kotlin_module")):
                continue
            path = os.path.join(classes, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as fh:
                fh.write(z.read(n))


def unpack_aars():
    """Returns [(package, R.txt path, res dir or None)] for every AAR; unpacks once per AAR set."""
    main = sorted(os.listdir(os.path.join(OUT, "aar/main")))
    every = sorted(os.listdir(os.path.join(OUT, "aar/all")))
    work = os.path.join(OUT, "aar-x")
    stamp = os.path.join(work, "stamp")
    fresh = not (os.path.exists(stamp) and open(stamp).read() == "\n".join(["v2"] + every))
    if fresh:
        shutil.rmtree(work, ignore_errors=True)
        known = framework_attrs()
        private = set()
        for kind, names in (("classes", main), ("test-classes", [n for n in every if n not in main])):
            services = {}
            classes = os.path.join(OUT, kind)
            for name in names:
                d = os.path.join(work, name[:-4])
                aar = os.path.join(OUT, "aar/all", name)
                with zipfile.ZipFile(aar) as z:
                    z.extractall(d)
                for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs/*.jar")):
                    if os.path.exists(jar):
                        unpack_jar(jar, classes, services)
                if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
                    fix_res(os.path.join(d, "res"), os.path.join(d, "res-aapt1"), known, private)
            for n, parts in services.items():
                path = os.path.join(classes, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                open(path, "w").write("\n".join(p.strip() for p in parts) + "\n")
        os.makedirs(os.path.join(work, "private-attrs/values"), exist_ok=True)
        open(os.path.join(work, "private-attrs/values/attrs.xml"), "w").write(
            "<resources>\n" + "".join('  <attr name="android_%s" format="reference|color|dimension|float|integer|string|boolean|enum|flags"/>\n' % a
                                      for a in sorted(private)) + "</resources>\n")
        open(stamp, "w").write("\n".join(["v2"] + every))
    libs = []
    for name in every:
        d = os.path.join(work, name[:-4])
        manifest = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(d, "res-aapt1")
        libs.append((package, os.path.join(d, "R.txt"), res if os.path.isdir(res) else None, d))
    return libs


def parcelize():
    tools = os.path.join(OUT, "tools")
    out = os.path.join(tools, "parcelize-remapped.jar")
    if not os.path.exists(out):
        cp = ":".join(glob.glob(os.path.join(tools, "asm-*.jar")))
        sh("java", "-cp", cp, os.path.join(BASE, "build/Remap.java"),
           glob.glob(os.path.join(tools, "kotlin-parcelize-compiler-*.jar"))[0], out)


def aapt(libs):
    gen = os.path.join(OUT, "generated-sources/aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(OUT, "aapt"), exist_ok=True)
    assets = os.path.join(OUT, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for _, _, _, d in libs:
        if os.path.isdir(os.path.join(d, "assets")):
            shutil.copytree(os.path.join(d, "assets"), assets, dirs_exist_ok=True)
    if os.path.isdir(os.path.join(BASE, "src/main/assets")):
        shutil.copytree(os.path.join(BASE, "src/main/assets"), assets, dirs_exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(BASE, "src/main/res")]
    for _, _, res, _ in libs:
        if res:
            cmd += ["-S", res]
    cmd += ["-S", os.path.join(OUT, "aar-x/private-attrs"), "-A", assets, "-J", gen,
            "--output-text-symbols", os.path.join(OUT, "aapt"), "-F", os.path.join(OUT, "aapt/resources.ap_")]
    p = subprocess.run(cmd, capture_output=True, text=True)
    noise = re.compile(r"\((skipping|new resource|ignoring)")
    for line in (p.stdout + p.stderr).splitlines():
        if not noise.search(line):
            print(line)
    if p.returncode != 0:
        sys.exit("aapt failed")


def library_r(libs):
    """Each library's R with the final ids of the symbols its own R.txt lists."""
    table = {}
    for line in open(os.path.join(OUT, "aapt/R.txt")):
        parts = line.split(" ", 3)
        table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    gen = os.path.join(OUT, "generated-sources/aapt")
    done = {APP_PACKAGE}
    for package, rtxt, _, _ in libs:
        if package in done or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        done.add(package)
        types = {}
        for line in open(rtxt):
            parts = line.split(" ", 3)
            if len(parts) < 3 or (parts[1], parts[2]) not in table:
                continue
            kind, value = table[(parts[1], parts[2])]
            types.setdefault(parts[1], []).append((kind, parts[2], value))
        body = ["package %s;\n\npublic final class R {\n" % package]
        for t in sorted(types):
            body.append("  public static final class %s {\n" % t)
            for kind, name, value in types[t]:
                if kind == "int[]":
                    body.append("    public static int[] %s = new int[] %s;\n" % (name, value))
                else:
                    body.append("    public static int %s = %s;\n" % (name, value))
            body.append("  }\n")
        body.append("}\n")
        path = os.path.join(gen, package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w").write("".join(body))


def test_config():
    d = os.path.join(OUT, "generated-test-resources/com/android/tools")
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "test_config.properties"), "w").write(
        "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
            os.path.join(BASE, "src/main/AndroidManifest.xml"), os.path.join(OUT, "aapt/resources.ap_"), APP_PACKAGE))


copy_sources()
libs = unpack_aars()
parcelize()
aapt(libs)
library_r(libs)
test_config()
