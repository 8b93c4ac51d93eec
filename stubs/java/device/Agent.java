package device;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Module stand-in: the java agent that stands in for the module's firmware. Every native method
 * of a class p.q.C for which the stand-in class device.p.q.C exists gets a body that calls the
 * public static method of the same name there (an instance native passes its receiver first, as
 * Object). With the option "console" it starts the {@link Console}.
 */
public class Agent implements ClassFileTransformer {

    public static void premain(String options, Instrumentation inst) {
        if (System.getProperty("microedition.commports") == null) {
            System.setProperty("microedition.commports", "COM0,COM1");
        }
        inst.addTransformer(new Agent());
        if ("console".equals(options)) {
            Console.start();
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || className.startsWith("device/")
                || loader.getResource("device/" + className + ".class") == null) {
            return null;
        }
        try {
            return bind(className, bytes);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            throw e;
        }
    }

    static byte[] bind(String className, byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                if ((access & Opcodes.ACC_NATIVE) == 0) {
                    return super.visitMethod(access, name, desc, signature, exceptions);
                }
                MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc,
                        signature, exceptions);
                mv.visitCode();
                int slot = 0;
                String target = desc;
                if ((access & Opcodes.ACC_STATIC) == 0) {
                    mv.visitVarInsn(Opcodes.ALOAD, slot++);
                    target = "(Ljava/lang/Object;" + desc.substring(1);
                }
                for (Type arg : Type.getArgumentTypes(desc)) {
                    mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                    slot += arg.getSize();
                }
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "device/" + className, name, target, false);
                mv.visitInsn(Type.getReturnType(desc).getOpcode(Opcodes.IRETURN));
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                return null;
            }
        }, 0);
        return writer.toByteArray();
    }
}
