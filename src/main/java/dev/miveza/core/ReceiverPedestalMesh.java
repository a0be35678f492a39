/*
 * Builds the pedestal mesh once at class load. It makes eight-sided banded walls, chamfered edges,
 * flat caps and a framed front recess, plus a screen quad inside that recess. Every face passes
 * through face, which derives the normal from vertex order and restretches V on vertical SIDE
 * faces.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

/** The separate Industrial Laser Receiver base. */
public final class ReceiverPedestalMesh {
    private static final int SIDE = 50, TOP = 51, PINK_RAIL = 35, RECESS = 39;
    /**
     * Octagon corners in x and z, in order around it; edge 0 runs along z = -3.5 and is the front
     * wall.
     */
    private static final double[][] RIM = {{-3.16,-3.50},{3.16,-3.50},{3.50,-3.16},
            {3.50,3.16},{3.16,3.50},{-3.16,3.50},{-3.50,3.16},{-3.50,-3.16}};
    /**
     * Declared after RIM because static fields initialise in order and build reads RIM.
     */
    private static final List<IndustrialMachineMesh.Surface> SURFACES = build();
    /**
     * Sits at z -3.4375, just in front of the recess back wall at -3.421875, over the same x and y
     * span.
     */
    private static final ReceiverShellMesh.Quad SCREEN = quad(
            p(-.3125,-4.25,-3.4375),p(-.3125,-3.75,-3.4375),
            p(.3125,-3.75,-3.4375),p(.3125,-4.25,-3.4375));

    private ReceiverPedestalMesh() {}
    public static List<IndustrialMachineMesh.Surface> surfaces() { return SURFACES; }
    public static ReceiverShellMesh.Quad screen() { return SCREEN; }

    private static List<IndustrialMachineMesh.Surface> build() {
        var out = new ArrayList<IndustrialMachineMesh.Surface>();
        // Pulls rim corners toward the centre for the chamfers: 3.5 * 27/28 = 3.375.
        double inset = 27 / 28.0;
        for (int i = 0; i < RIM.length; i++) {
            double[] a = RIM[i], b = RIM[(i + 1) % RIM.length];
            // Bands from bottom up are a base strip, a glowing rail, the main wall, a thin strip,
            // and a second glowing rail.
            side(out, i, SIDE, false, -5.375, -5.3125);
            side(out, i, PINK_RAIL, true, -5.3125, -5.25);
            // The front main band is split to leave an opening from x -0.375 to 0.375 and y
            // -4.3125 to -3.6875, which the recess fills.
            if (i == 0) {
                front(out, SIDE, -3.16, 3.16, -5.25, -4.3125);
                front(out, SIDE, -3.16, -.375, -4.3125, -3.6875);
                front(out, SIDE, .375, 3.16, -4.3125, -3.6875);
            } else side(out, i, SIDE, false, -5.25, -3.6875);
            side(out, i, SIDE, false, -3.6875, -3.65625);
            side(out, i, PINK_RAIL, true, -3.65625, -3.625);
            // These faces are the top chamfer from the rim at y -3.625 up to the inset edge at
            // -3.5, and the bottom chamfer from -5.375 down to -5.5.
            face(out, TOP, false, p(a[0],-3.625,a[1]), p(a[0]*inset,-3.5,a[1]*inset),
                    p(b[0]*inset,-3.5,b[1]*inset), p(b[0],-3.625,b[1]));
            face(out, SIDE, false, p(a[0]*inset,-3.5-2,a[1]*inset), p(a[0],-5.375,a[1]),
                    p(b[0],-5.375,b[1]), p(b[0]*inset,-3.5-2,b[1]*inset));
            // Each cap slice is a triangle drawn as a quad with the centre repeated; its order
            // makes quad's normal point up on top and down below.
            face(out, TOP, false, p(0,-3.5,0), p(b[0]*inset,-3.5,b[1]*inset),
                    p(a[0]*inset,-3.5,a[1]*inset), p(0,-3.5,0));
            face(out, SIDE, false, p(0,-3.5-2,0), p(a[0]*inset,-3.5-2,a[1]*inset),
                    p(b[0]*inset,-3.5-2,b[1]*inset), p(0,-3.5-2,0));
        }
        recess(out, SIDE, .375, .3125, -3.5, .34375, .28125, -3.46875);
        recess(out, RECESS, .34375, .28125, -3.46875, .3125, .25, -3.4375);
        face(out, RECESS, false, p(-.3125,-4.25,-3.421875), p(-.3125,-3.75,-3.421875),
                p(.3125,-3.75,-3.421875), p(.3125,-4.25,-3.421875));
        return List.copyOf(out);
    }

    private static void side(List<IndustrialMachineMesh.Surface> out, int i, int tile, boolean glow,
            double low, double high) {
        double[] a=RIM[i], b=RIM[(i+1)%RIM.length];
        face(out,tile,glow,p(a[0],low,a[1]),p(a[0],high,a[1]),p(b[0],high,b[1]),p(b[0],low,b[1]));
    }
    private static void front(List<IndustrialMachineMesh.Surface> out, int tile, double a,
            double b, double low, double high) {
        face(out,tile,false,p(a,low,-3.5),p(a,high,-3.5),p(b,high,-3.5),p(b,low,-3.5));
    }
    private static void recess(List<IndustrialMachineMesh.Surface> out, int tile, double ox,
            double oy, double oz, double ix, double iy, double iz) {
        // Four trapezoid walls around centre y = -4 join the outer rectangle at oz to the inner
        // one at iz.
        face(out,tile,false,p(-ox,-4-oy,oz),p(-ox,-4+oy,oz),p(-ix,-4+iy,iz),p(-ix,-4-iy,iz));
        face(out,tile,false,p(ox,-4-oy,oz),p(ix,-4-iy,iz),p(ix,-4+iy,iz),p(ox,-4+oy,oz));
        face(out,tile,false,p(-ox,-4+oy,oz),p(ox,-4+oy,oz),p(ix,-4+iy,iz),p(-ix,-4+iy,iz));
        face(out,tile,false,p(-ox,-4-oy,oz),p(-ix,-4-iy,iz),p(ix,-4-iy,iz),p(ox,-4-oy,oz));
    }
    private static void face(List<IndustrialMachineMesh.Surface> out, int tile, boolean glow,
            double[] a, double[] b, double[] c, double[] d) {
        var q = quad(a,b,c,d);
        // Vertical side faces get a V coordinate that runs linearly with Y.
        if (tile==SIDE && Math.abs(q.a().ny())<1.0e-9) {
            q = new ReceiverShellMesh.Quad(sideUv(q.a()),sideUv(q.b()),
                    sideUv(q.c()),sideUv(q.d()));
        }
        out.add(new IndustrialMachineMesh.Surface(q,tile,glow));
    }
    private static ReceiverShellMesh.Vertex sideUv(ReceiverShellMesh.Vertex v) {
        // V is 0 at y -3.625 and 1 at -5.375, so y -4.5 gives 0.5.
        return new ReceiverShellMesh.Vertex(v.x(),v.y(),v.z(),v.nx(),v.ny(),v.nz(),
                v.u(), (-3.625 - v.y()) / 1.75);
    }
    private static ReceiverShellMesh.Quad quad(double[] a,double[] b,double[] c,double[] d) {
        // The normal is the normalised cross product of b - a and c - a, so swapping points flips
        // the face.
        double ux=b[0]-a[0],uy=b[1]-a[1],uz=b[2]-a[2],vx=c[0]-a[0],vy=c[1]-a[1],vz=c[2]-a[2];
        double nx=uy*vz-uz*vy,ny=uz*vx-ux*vz,nz=ux*vy-uy*vx,len=Math.sqrt(nx*nx+ny*ny+nz*nz);
        nx/=len; ny/=len; nz/=len;
        return new ReceiverShellMesh.Quad(v(a,nx,ny,nz,0,1),v(b,nx,ny,nz,0,0),
                v(c,nx,ny,nz,1,0),v(d,nx,ny,nz,1,1));
    }
    private static ReceiverShellMesh.Vertex v(double[] p,double nx,double ny,double nz,double u,double vv){
        return new ReceiverShellMesh.Vertex(p[0],p[1],p[2],nx,ny,nz,u,vv);
    }
    private static double[] p(double x,double y,double z){return new double[]{x,y,z};}
}
