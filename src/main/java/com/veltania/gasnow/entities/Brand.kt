/*
 * Maps integer brand codes read from JSON to enum constants, and turns each constant into a brand
 * id string and a resource name. Ids come from ApplicationSettings.settingsItems, collected into a
 * shared map on the first toId call for a real brand and reused afterwards. toResourceName builds
 * on toId, while toName formats a brand id for display by spacing its words.
 */
package com.veltania.gasnow.entities

import com.fasterxml.jackson.core.JsonParser
import com.veltania.adnow.entities.EnumValue
import com.veltania.adnow.utilities.Helper
import com.veltania.gasnow.ApplicationSettings
import java.io.IOException

/**
 * Each constant's value equals its ordinal minus one, from NOT_DEFINED at -1 to MAX_VALUE at 153.
 * fromJson relies on this ordering, so new constants must keep it.
 */
enum class Brand
(
        private val value: Int
): EnumValue<Brand>
{
    NOT_DEFINED(-1),
    _DEFAULT(0),
    _8_A_HUIT(1),
    AGIP(2),
    ATAC(3),
    AUCHAN(4),
    AVIA(5),
    BP(6),
    CARREFOUR(7),
    CASINO(8),
    COLRUYT(9),
    CORA(10),
    DYNEFF(11),
    ELAN(12),
    TOTAL_ACCESS(13),
    ESSO(14),
    GEANT(15),
    LEADER_PRICE(16),
    LECLERC(17),
    MATCH(18),
    MAXI_MARCHE(19),
    MOUSQUETAIRES(20),
    NETTO(21),
    SHELL(22),
    SHOPI(23),
    SIMPLY_MARKET(24),
    SPAR(25),
    SYSTEME_U(26),
    TOTAL(27),
    VITO(28),
    AS24(29),
    BI1(30),
    BRICOMARCHE(31),
    CARREFOUR_CONTACT(32),
    CARREFOUR_EXPRESS(33),
    CARREFOUR_MARKET(34),
    G20(35),
    INTERMARCHE(36),
    MONOPRIX(37),
    AGLA(38),
    ALCAMPO(39),
    ANDAMUR(40),
    BALLENOIL(41),
    BONAREA(42),
    CAMPSA(43),
    CEPSA(44),
    DISA(45),
    EROSKI(46),
    ESCLAT_OIL(47),
    GALP(48),
    GASEXPRESS(49),
    IBER_DOEX(50),
    MEROIL(51),
    NATURGY(52),
    PETROCAT(53),
    PETRONOR(54),
    PETROPRIX(55),
    PLENOIL(56),
    Q8(57),
    REPSOL(58),
    SARAS(59),
    TAMOIL(60),
    VALCARCE(61),
    _7SETTE(62),
    AF_PETROLI(63),
    API_IP(64),
    AQUILA(65),
    CONAD(66),
    COSTANTIN(67),
    DILL_S(68),
    EGO(69),
    ENERCOOP(70),
    ENERGAS_ITALIA(71),
    ENERGYCA(72),
    ENERPETROLI(73),
    EUROPAM(74),
    GEP_CARBURANTI(75),
    GIAP(76),
    GNP(77),
    IES(78),
    KEROPETROL(79),
    LORO(80),
    LUKOIL(81),
    NOALOIL(82),
    OIL_ITALIA(83),
    PETROL_GAMMA(84),
    RETITALIA(85),
    SAN_MARCO_PETROLI(86),
    SIA_FUEL(87),
    SOCOGAS(88),
    SOMMESE_PETROLI(89),
    SP_ENERGIA_SICILIANA(90),
    TOTAL_ERG(91),
    VEGA(92),
    ALVES_BANDEIRA(93),
    FREITAS(94),
    JUMBO(95),
    PRIO(96),
    ALLGUTH(97),
    ARAL(98),
    BAVARIA_PETROL(99),
    BAY_WA(100),
    BFT(101),
    CALPAM(102),
    CLASSIC(103),
    ED(104),
    ERDGAS(105),
    GLOBUS(106),
    GULF(107),
    HEM(108),
    HOYER(109),
    JET(110),
    KAUFLAND(111),
    MARKANT(112),
    MTB(113),
    NORDOEL(114),
    OIL(115),
    OMV(116),
    PINOIL(117),
    Q1(118),
    RAIFFEISEN(119),
    RAN(120),
    ROTH(121),
    SB_TANK(122),
    SCORE(123),
    SPRINT(124),
    STAR(125),
    TANKPOOL24(126),
    TEAM(127),
    V_MARKT(128),
    WESTFALEN(129),
    WILLER(130),
    DATS24(131),
    G_V(132),
    GABRIELS(133),
    MAES(134),
    OCTA_PLUS(135),
    POLLET(136),
    POWER(137),
    TEXACO(138),
    AGROLA(139),
    COOP(140),
    MIGROL(141),
    MINI_PRIX(142),
    RUEDI_RUSSEL(143),
    SOCAR(144),
    ELF(145),
    A1(146),
    AVANTI(147),
    DISK(148),
    GENOL(149),
    HOFER(150),
    IQ(151),
    TURMOL(152),
    MAX_VALUE(153)
    ;

    override fun getValue() = value
    override fun getValues() = Brand.values()

    fun toId(): String
    {
        // NOT_DEFINED and _DEFAULT skip the lookup and never trigger building the map.
        if ((this != NOT_DEFINED) && (this != _DEFAULT))
        {
            // Built only once; later changes to settingsItems do not reach an existing map.
            if (brandIdMap == null)
            {
                val settingsItems = ApplicationSettings.settingsItems

                brandIdMap = HashMap(settingsItems.size)

                settingsItems.forEach { item ->
                    if (!brandIdMap!!.containsKey(item.brand))
                        brandIdMap!![item.brand] = item.brandId // Take the first one if multiple
                }
            }

            val id = brandIdMap!![this]
            // A brand absent from the settings, or with an empty id, falls back to "_default".
            return if (!Helper.isNullOrEmpty(id)) id!! else defaultId
        }
        return defaultId
    }

    fun toResourceName(): String
    {
        val id = toId()
        // Converts a camel-case id to lowercase with underscores: "BayWa" becomes "bay_wa",
        // "7Sette" becomes "_7_sette", and any other non-alphanumeric character becomes an
        // underscore.
        val sb = StringBuilder()
        id.forEachIndexed { index, char ->
            when
            {
                (index == 0) && char.isDigit() -> sb.append('_').append(char)
                !char.isLetterOrDigit() -> sb.append('_')
                char.isUpperCase() ->
                {
                    if ((index > 0) && id[index - 1].isLetterOrDigit())
                        sb.append('_')
                    sb.append(char.lowercaseChar())
                }
                else ->
                {
                    // A letter that follows a digit gets an underscore, so "Q8x" becomes "q8_x".
                    if ((index > 0) && !char.isDigit() && id[index - 1].isDigit())
                        sb.append('_')
                    sb.append(char)
                }
            }
        }
        return sb.toString()
    }

    companion object
    {
        // Brand-to-id cache shared by all constants, filled lazily by toId.
        private var brandIdMap: MutableMap<Brand, String>? = null
        private val simpleName = Brand::class.java.simpleName
        private const val defaultId = "_default"

        fun toName(brandId: String): String
        {
            val builder = StringBuilder()
            for (i in brandId.indices)
            {
                val char = brandId[i]
                // Inserts a space before an uppercase letter that follows a letter, so
                // "TotalAccess" reads "Total Access". After a digit or hyphen, nothing is added.
                if ((i > 0) && char.isUpperCase() && brandId[i - 1].isLetter() && (brandId[i - 1] != '-'))
                    builder.append(" $char")
                else
                    builder.append(char)
            }
            return builder.toString()
        }

        @Throws(IOException::class)
        fun fromJson(parser: JsonParser): Brand
        {
            var intValue = parser.getIntValue()
            // Shifts by one because NOT_DEFINED (-1) sits at index 0. A parsed 5 picks index 6,
            // AVIA. A parsed 153 gives MAX_VALUE, and 154 or higher gives NOT_DEFINED.
            intValue++
            return when {
                (intValue < values().size) -> values()[intValue]
                else -> NOT_DEFINED
            }
        }
    }
}
