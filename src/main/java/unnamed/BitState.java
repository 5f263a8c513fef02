package unnamed;

/**
 * The words a bitsliced round works on in place (RoundFunction implementations): each bit position
 * of every field is one lane of the circuit.
 */
final class BitState {
    long
        A, B, C, D, F, G, H, I, J, K, L, M, N, O, P, Q, S, T, V, W, X, Y, a, aA, aB, aC, aD, aE, aG, aH, 
        aI, aJ, aK, aL, aN, aO, aP, aQ, aR, aS, aT, aU, aV, aW, aX, aY, aZ, aa, ab, ac, ae, af, ag, ah, ai, 
        aj, ak, al, am, an, ao, ap, aq, ar, as, at, au, av, aw, ax, ay, az, b, bA, bB, bC, bD, bE, bF, bG, 
        bH, bI, bJ, bK, bL, bM, bN, bO, bP, bQ, bR, bT, bU, bV, bW, bX, bY, bZ, ba, bb, bc, bd, be, bg, bh, 
        bi, bj, bk, bl, bm, bn, bo, bp, bq, br, bs, bt, bu, bv, bw, bx, by, bz, c, cb, cc, cd, ce, cf, cg, 
        ch, ci, d, e, f, g, h, i, j, k, l, n, o, p, q, r, s, s0, s1, s10, s100, s101, s102, s103, s104, 
        s105, s106, s107, s108, s109, s11, s110, s111, s112, s113, s114, s115, s116, s117, s118, s119, s12, 
        s120, s121, s122, s123, s124, s125, s126, s127, s128, s129, s13, s130, s131, s132, s133, s134, 
        s135, s136, s137, s138, s139, s14, s140, s141, s142, s143, s144, s145, s146, s147, s148, s149, s15, 
        s150, s151, s152, s153, s154, s155, s156, s157, s158, s159, s16, s160, s161, s162, s163, s164, 
        s165, s166, s167, s168, s169, s17, s170, s171, s172, s173, s174, s175, s176, s177, s178, s18, s19, 
        s2, s20, s21, s22, s23, s24, s25, s26, s27, s28, s29, s3, s30, s31, s32, s33, s34, s35, s36, s37, 
        s39, s4, s40, s41, s43, s45, s46, s47, s48, s49, s5, s50, s52, s53, s54, s55, s56, s57, s58, s59, 
        s6, s60, s61, s62, s63, s64, s65, s66, s67, s68, s69, s7, s70, s71, s72, s73, s74, s75, s76, s77, 
        s78, s79, s8, s80, s81, s82, s83, s84, s85, s86, s87, s88, s89, s9, s90, s91, s92, s93, s94, s95, 
        s96, s97, s98, s99, t, u, v, w, x, y, z;
}
