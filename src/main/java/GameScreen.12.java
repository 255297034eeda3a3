/**
 * Skill and upgrade description text, the bonus and upgrade cost of the selected cell,
 * and small helpers that build fixed-size int arrays.
 */
public final class GameScreen {
    public static byte mode;
    public GameState player;
    public EquipmentSet effects;
    public CutsceneRunner menu;
    public Painter painter;
    public  static  int cursorY;
    private byte selectedCol;
    private byte selectedRow;
    private int[][][] cellRequirements;
    public byte[][][] levels;

    // v selects the current value (0) or the value after the next upgrade (1)
    private String[] describeSkill(int v) {
        switch (selectedCol){
            case 0:
                switch (selectedRow){
                    case 0:
                        return new String[]{"Có thể sử dụng kỹ năng: Tiềm Long"};
                    case 1:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công："+player.firstSkillAttackPercent(0)+"%","Khí lực tiêu hao："+player.firstSkillEnergyCost()};
                            case 1:
                                // The next-level energy cost is the current cost plus 15. The
                                // second skill adds 5 (row 1 of column 1) and the third adds 15.
                                // Keep these steps in sync with the player's cost formulas.
                                return new String[]{"Lực tấn công："+player.firstSkillAttackPercent(1)+"%","Khí lực tiêu hao："+(player.firstSkillEnergyCost()+15)};

                        }
                        break;
                    case 2:
                        return new String[]{"Có thể sử dụng kỹ năng “Xuất Vân”, lực tấn công Tiềm Long 33%",
                                "Khí lực tiêu hao: tiêu hao 3 lần khí lực Tiềm Long"};
                    case 3:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công gia tăng："+player.attackIncrease(0)};
                            case 1:
                                return new String[]{"Lực tấn công gia tăng："+player.attackIncrease(1)};

                        }
                        break;
                    case 4:
                        switch (v){
                            case 0:
                                return new String[]{"Tỉ lệ nhảy damage tăng："+player.critChanceBonus(0)};
                            case 1:
                                return new String[]{"Tỉ lệ nhảy damage tăng："+player.critChanceBonus(1)};

                        }
                        break;
                    case 5:
                        switch (v){
                            case 0:
                                // There is no space around the number, so it is joined directly to
                                // the surrounding words.
                                return new String[]{"Mỗi"+ player.comboHitsPerAttackPoint(0) +"lần gia tăng lực tấn công liên tiếp là 1 điểm"};
                            case 1:
                                return new String[]{"Mỗi"+player.comboHitsPerAttackPoint(1)+"lần gia tăng lực tấn công liên tiếp là 1 điểm"};
                        }
                    // Without this break, row 5 with an unexpected v would fall out of the inner
                    // switch and return null through the outer break anyway. The break keeps that
                    // path explicit.
                    break;
                }
                break;
            case 1:
                switch (selectedRow){
                    case 0:
                        return new String[]{"Có thể sử dụng kỹ năng: “Truy Phong”"};
                    case 1:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công："+player.secondSkillAttackPercent(0)+"%","Khí lực tiêu hao："+player.secondSkillEnergyCost()};
                            case 1:
                                return new String[]{"Lực tấn công："+player.secondSkillAttackPercent(1)+"%","Khí lực tiêu hao："+(player.secondSkillEnergyCost()+5)};

                        }
                        break;
                    case 2:
                        return new String[]{"Có thể sử dụng kỹ năng : Lưu Pháp","Lực tấn công cùng Truy Phong, tiêu hao 2 lần khí lực Truy Phong"};
                    case 3:
                        switch (v){
                            case 0:
                                // The experience bonus is computed here from getLevel(12) shifted
                                // left by one, i.e. 2% per level. Level 3 shows 6%, and the next
                                // level shows 8%.
                                return new String[]{"Tăng tát cả các kinh nghiệm đạt được"+(getLevel((byte) 12) << 1)+"%"};
                            case 1:
                                return new String[]{"Tăng tát cả các kinh nghiệm đạt được"+((getLevel((byte)12)+1) << 1)+"%"};

                        }
                        break;
                    case 4:
                        switch (v){
                            case 0:
                                return new String[]{"Tăng số lượng tiền đạt được"+player.goldBonusPercent(0)+"%"};
                            case 1:
                                return new String[]{"Tăng số lượng tiền đạt được"+player.goldBonusPercent(1)+"%"};

                        }
                        break;
                }
                break;
            case 2:
                switch (selectedRow){
                    case 0:
                        return new String[]{"Có thể sử dụng kỹ năng :"};
                    case 1:
                        switch (v){
                            case 0:
                                return new String[]{"Lực tấn công："+player.thirdSkillAttackPercent(0)+"%","Khí lực tiêu hao："+player.thirdSkillEnergyCost()};
                            case 1:
                                return new String[]{"Lực tấn công："+player.thirdSkillAttackPercent(1)+"%","Khí lực tiêu hao："+(player.thirdSkillEnergyCost()+15)};

                        }
                        break;
                    case 2:
                        return  new String[]{"Có thể sử dụng kỹ năng : Lực tấn công 100%","Khí lực tiêu hao : Khí lực Uyển Long tiêu hao 3 lần "};
                    case 3:
                        // Rows with a fixed text ignore v, so the current and next-level views
                        // show the same lines.
                        return new String[]{"Tiếp tục nhận 3 lần tự động phản công"};
                    case 4:
                        switch (v){
                            case 0:
                                return new String[]{"Tăng giá trị sinh mệnh："+player.hpBonus(0),"Tăng giá trị chân khí："+player.mpBonus(0),"Tăng lực tấn công："+player.attackStatBonus(0),"Tăng lực phòng ngự："+player.defenseBonus(0)};
                            case 1:
                                return new String[]{"Tăng giá trị sinh mệnh："+player.hpBonus(1),"Tăng giá trị chân khí："+player.mpBonus(1),"Tăng lực tấn công："+player.attackStatBonus(1),"Tăng lực phòng ngự："+player.defenseBonus(1)};

                        }
                        break;
                    case 5:
                        switch (v){
                            case 0:
                                return new String[]{"Tăng thời gian hồi sinh:"+player.hpRegenBonus(0)+"/giây","Tăng thời gian hồi phục chân khí:"+player.mpRegenBonus(0)+"/giây"};
                            case 1:
                                return new String[]{"Tăng thời gian hồi sinh:"+player.hpRegenBonus(1)+"/giây","Tăng thời gian hồi phục chân khí:"+player.mpRegenBonus(1)+"/giây"};

                        }
                }
                break;
        }




        return null;
    }

    /**
     * Bonus of the selected cell at its current level: base (index 0) plus level times step (index
     * 4), e.g. base 10, step 5, level 2 gives 20. Once the level reaches the cap in index 3 it
     * returns 0, not the capped bonus.
     */
    private int currentBonus(){
        // Indexes levels and cellRequirements by the selected column and row without bounds
        // checks, so both arrays must cover every selectable cell.
        if (this.levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]){
            return  cellRequirements[selectedCol][selectedRow][0] + this.levels[selectedCol][selectedRow][0]*cellRequirements[selectedCol][selectedRow][4];
        }
        return 0;
    }

    /**
     * Cost of raising the selected cell one level: the unit cost in index 2 times the target
     * level, so level 0 costs the unit, level 2 costs three units. Returns 0 at or above the cap
     * in index 3, so 0 also means no further upgrade.
     */
    private int upgradeCost(){
        if (this.levels[selectedCol][selectedRow][0] < cellRequirements[selectedCol][selectedRow][3]){
            // Level 0 is singled out, but unit times (0 + 1) would give the same value.
            if (this.levels[selectedCol][selectedRow][0] == 0){
                return  cellRequirements[selectedCol][selectedRow][2];
            }
            return cellRequirements[selectedCol][selectedRow][2]*(this.levels[selectedCol][selectedRow][0]+1);
        }
        return 0;
    }

    /**
     * Builds a new two-element array. The assignment inside the parentheses creates the array and
     * sets index 0 in one expression.
     */
    private static int[] createPair(int first, int second) {
        int[] values;
        (values = new int[2])[0] = first;
        values[1] = second;
        return values;
    }

    private static int[] createTriple(int first, int second, int third) {
        int[] values;
        (values = new int[3])[0] = first;
        values[1] = second;
        values[2] = third;
        return values;
    }

    /**
     * Five-element layout matching a cellRequirements entry: index 0 base bonus, 2 unit cost, 3
     * level cap, 4 bonus step per level.
     */
    private static int[] createQuintuple(int first, int second, int third, int fourth, int fifth) {
        int[] values;
        (values = new int[5])[0] = first;
        values[1] = second;
        values[2] = third;
        values[3] = fourth;
        values[4] = fifth;
        return values;
    }
}
